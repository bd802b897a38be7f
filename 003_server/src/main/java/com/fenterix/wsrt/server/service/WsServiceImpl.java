/*
 * Identifies a web service by namespace and format, plus either a path with a description or an
 * id. The constructor taking a description, used for description requests, rejects nulls in all
 * four arguments; the id-based one leaves path and description null.
 */
package com.fenterix.wsrt.server.service;

import com.fenterix.clerk.ws.server.service.WsService;
import com.fenterix.clerk.ws.server.service.WsServiceDescription;
import com.fenterix.project.beans.FormatEnum;

import java.net.URI;

public class WsServiceImpl implements WsService {

    private static final String COMMONS_PREFFIX = "commons";
    private FormatEnum format;
    private String path;
    private String id;
    private URI ns;
    private WsServiceDescription description;


    /**
     * Returns its argument, so constructor assignments can validate inline; null raises
     * IllegalArgumentException.
     */
    protected static <T>T checkNonNull(T t){
        if(t ==null)
            throw new IllegalArgumentException("Null not allowed");
        return t;
    }


    public WsServiceImpl(URI ns, FormatEnum format, String path,WsServiceDescription description){
      this.description = checkNonNull(description);
      this.format = checkNonNull(format);
      this.path = checkNonNull(path);
      this.ns = checkNonNull(ns);
    }

    public WsServiceImpl(String id,URI ns, FormatEnum format){
        this.id = checkNonNull(id);
        this.ns = checkNonNull(ns);
        this.format = checkNonNull(format);
    }


    @Override
    public WsServiceDescription getDescription() {
        return description;
    }


    @Override
    public FormatEnum getFormat() {
        return format;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String toString(){
        // Returns the id, which is null for services built from a path.
        return id;
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public URI getNamespace() {
        return ns;
    }

    @Override
    public boolean isCommons() {
        // Example: path "commons/commons-persistence" counts as commons; a null path, as left by
        // the id constructor, does not.
        return path==null?false:path.startsWith(COMMONS_PREFFIX);
    }
}
