/*
 * Keys a metainfo properties unit may hold; load rejects any other key name.
 */
package com.fenterix.wsrt.core.metainfo;

public enum WsMetainfoProperty { CALL_METAINFO, CALL_METAINFO__HOST, CALL_METAINFO__URL }
