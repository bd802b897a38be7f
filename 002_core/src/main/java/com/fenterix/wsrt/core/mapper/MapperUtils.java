/*
 * Static helpers for the mapping code: they debug-log a model as pretty RDF/XML, check that a
 * model has exactly one typed root (a root node whose type is not null), build per-project file
 * names for the mapper jar and its properties file, and mark a mapping result as failed. The
 * one-argument validateModel passes a null root to the two-argument form, so any single typed root
 * is accepted.
 */
package com.fenterix.wsrt.core.mapper;

import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.sw.Model;
import com.fenterix.sw.Syntax;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.serial.Serializer;
import com.fenterix.sw.serial.dimpl.DefaultSerializer;
import com.fenterix.wsrt.core.mapper.config.MappingElementResult;
import com.fenterix.wsrt.core.mapper.config.MappingError;
import com.fenterix.wsrt.core.mapper.config.MappingErrorType;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities used by mapping classes
 *
 */
public class MapperUtils {

	private static Logger LOG = LoggerFactory.getLogger(MapperUtils.class);

	private static final String RDFXML_PSM_PREFFIX = "rdfxml";
	
	public static final String JAR_EXTENSION = ".jar";
	public static final String PROPERTIES_EXTENSION = ".properties";

	public static void logModel(String msg, Model model) {
		// Returning before the serializer is built means the serialization cost is paid only when
		// debug logging is on.
		if (!LOG.isDebugEnabled()) {
			return;
		}
		final Serializer serializer = new DefaultSerializer();
		serializer.setPretty(true);
		String serializedModel = null;
		try {
			serializedModel = serializer.serialize(model, Syntax.RDF_XML);
			LOG.debug("{} {}", msg, serializedModel);
		} catch (Exception e) {
			// A serialization failure is logged rather than thrown, so logging never interrupts
			// the caller.
			LOG.error(e.getMessage(), e);
		}
	}

	public static boolean validateModel(final Model model,
			final URIRef rootElement) throws MapperException {
		if (model == null) {
			throw new MapperException("Cannot validate model: is null.");
		}
		Collection<Element> roots = getTypedRoots(model);
		int nRoots = roots.size();
		// Roots without a type are not counted, so a model whose only roots are untyped is
		// reported as empty.
		if (nRoots == 0) {
			throw new MapperException("Empty model");
		} else if (nRoots > 1) {
			throw new MapperException("Error model has more than one typed root");
		}
		// A null rootElement accepts whichever single typed root exists; otherwise the two are
		// compared with equals.
		return rootElement == null || rootElement.equals(roots.iterator().next());		
	}
	
	public static Collection<Element> getTypedRoots(final Model model) {
		Collection<Element> typedRoots = new ArrayList<Element>();
		for (final Element root : model.getRootNodes()) {
			if (model.getType(root) != null) {
				typedRoots.add(root);
			}
		}
		return typedRoots;
	}
	
	/**
	 * 
	 * Checks the model:<BR>
	 * <OL>
	 * <LI>has only one typed root</LI>
	 * </OL>
	 * 
	 * <B>Note</B>: for all intents and purposes NOT typed root are "strange"
	 * elements and are ignored.
	 */
	public static boolean validateModel(final Model model)
			throws MapperException {
		return validateModel(model, null);
	}

	public static String getJarFilename(final Project project) {
		checkNonNull(project);
		// All whitespace is removed from the project name, so "My Project" gives
		// "MyProject_rdfxml.jar".
		return new StringBuilder()
				.append(project.getName().replaceAll("\\s+", "")).append("_")
				.append(RDFXML_PSM_PREFFIX).append(JAR_EXTENSION).toString();
	}
	
	public static String getJarContentInfoFilename(final Project project) {
		checkNonNull(project);
		// Same pattern with the .properties extension, giving "MyProject_rdfxml.properties";
		// RDFXMLMapperServiceImpl looks this resource up to decide whether it must load the jar.
		return new StringBuilder()
		.append(project.getName().replaceAll("\\s+", "")).append("_")
		.append(RDFXML_PSM_PREFFIX).append(PROPERTIES_EXTENSION).toString();
	}

	/**
	 * Checks that the argument is not null
	 * 
	 * @param t
	 *            Object to check
	 * @return passed object
	 * @throws IllegalArgumentException
	 *             if object is null
	 */
	protected static <T> T checkNonNull(T t) {
		if (t == null) {
			throw new IllegalArgumentException("Null not allowed");
		}
		return t;
	}

	public static MappingElementResult createErrorResult(
			MappingElementResult res, MappingErrorType type,
			String errorDetails) {
		checkNonNull(res);
		checkNonNull(type);
		// The passed result is changed in place and returned; errorDetails is not checked and may
		// be null.
		res.setValid(false);
		res.setError(new MappingError(type, errorDetails));
		return res;
	}
}
