package com.fenterix.wsrt.core.mapper;

import com.fenterix.clerk.commons.URIRefUtils;
import com.fenterix.clerk.commons.Util;
import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.core.loader.ClassLoaderWrapper;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.RDF2XMLMapper;
import com.fenterix.clerk.rdfxml.RDFXMLMapperService;
import com.fenterix.clerk.rdfxml.XML2RDFMapper;
import com.fenterix.sw.elements.URIRef;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves mapper instances from classes loaded for the active project. The maps are null until a
 * LOAD event and again after UNLOAD; lookups at those times end in a MapperException.
 */
public class RDFXMLMapperServiceImpl implements RDFXMLMapperService {

	private static Logger LOG = LoggerFactory.getLogger(RDFXMLMapperServiceImpl.class);

	private final String RDFXML_RELATIVE_PSM_DIR = "rdfxml";
	
	private final String RDF_XML_SUFIX = "Rdf2Xml";
	private final String XML_RDF_SUFIX = "Xml2Rdf";

	/**
	 * Keys are the Java-style names of the mappable classes without suffix. Values are the mapper
	 * classes themselves.
	 */
	private HashMap<String, Class> rdf2xmlMapperByClassName;
	private HashMap<String, Class> xml2rdfMapperByClassName;
	private Collection<URIRef> classes;

	private ClassLoaderWrapper customClassLoader;
	private File rdfxmlJarFile;

	private Configuration conf;

	public RDFXMLMapperServiceImpl(final Configuration conf) {
		this.conf = checkNonNull(conf);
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

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public XML2RDFMapper getXml2Rdf(final URIRef uriref)
			throws MapperException {
		checkNonNull(uriref);
		try {
			String className = URIRefUtils.getJavaClassStyleFullName(uriref);
			// The exception for an unknown name is caught and wrapped again below, so its cause is
			// itself a MapperException.
			if (!xml2rdfMapperByClassName.containsKey(className)) {
				throw new MapperException("Class name not found: " + uriref.getURI());
			}
			// Each call creates a new instance, so every mapper class needs an accessible
			// no-argument constructor.
			return (XML2RDFMapper) xml2rdfMapperByClassName.get(className)
					.newInstance();
		} catch (Exception e) {
			throw new MapperException(e);
		}
	}

	@Override
	public RDF2XMLMapper getRdf2Xml(final URIRef uriref)
			throws MapperException {
		try {
			checkNonNull(uriref);
			String className = URIRefUtils.getJavaClassStyleFullName(uriref);
			if (!rdf2xmlMapperByClassName.containsKey(className)) {
				throw new MapperException("Class name not found: " + uriref.getURI());
			}
			return (RDF2XMLMapper) rdf2xmlMapperByClassName.get(className)
					.newInstance();
		} catch (Exception e) {
			throw new MapperException(e);
		}
	}

	/**
	 * The classes collection is left as it was. Lookups fail until the next load.
	 */
	private void unload() {
		xml2rdfMapperByClassName = null;
		rdf2xmlMapperByClassName = null;
		rdfxmlJarFile = null;
		if (customClassLoader != null) {
			customClassLoader.close();
		}
		customClassLoader = null;
	}

	/**
	 * 
	 * Tries to load a RDF->XML mapper.
	 * 
	 * @return <i>true</i> if mapper is loaded.
	 * @throws MapperException
	 *             on error loading classes
	 */
	private boolean load() throws MapperException {
		try {
			if (!conf.getWebContext().hasActiveProject()) {
				LOG.debug("Cannot init RDF XML mapper service: no active project.");
				return false;
			}
			// When the info file is already on this class's loader, the wrapper gets no URLs and
			// only delegates to its parent.
			if (needLoadMappersJar()) {
				final Project project = conf.getWebContext().getActiveProject();
				final File psmFolder = project.getPsmFolder();
				final File rdfxmlFolder = new File(psmFolder,
						RDFXML_RELATIVE_PSM_DIR);
				rdfxmlJarFile = new File(rdfxmlFolder,
						MapperUtils.getJarFilename(project));
				// A missing jar is not an error: no classes are loaded and load returns false.
				if (rdfxmlJarFile == null || !rdfxmlJarFile.exists()) {
					LOG.debug("Cannot init RDF XML mapper service: not needed in current project or jar file with mapping classes not available.");
					return false;
				}
				LOG.debug("Loading mapper classes from jar {}",
						rdfxmlJarFile.getName());
				final URL[] urls = { rdfxmlJarFile.toURI().toURL() };
				Util.close(customClassLoader);
				customClassLoader = new ClassLoaderWrapper(urls, this.getClass()
						.getClassLoader());
			} else {
				Util.close(customClassLoader);
				customClassLoader = new ClassLoaderWrapper(new URL[0], this
						.getClass().getClassLoader());
			}
			// New maps are built on every load, so mappings from a previous project do not survive
			// a reload.
			rdf2xmlMapperByClassName = new HashMap<String, Class>();
			xml2rdfMapperByClassName = new HashMap<String, Class>();
			classes = new ArrayList<URIRef>();
			classes.addAll(loadMappables(customClassLoader));
			for (URIRef mapperClassName : classes) {
				// For mappable a.b.Person, both a.b.PersonRdf2Xml and a.b.PersonXml2Rdf must load.
				// A failure is logged and skipped, and an Rdf2Xml entry already put stays in
				// place.
				try {
					String javaClassName = URIRefUtils
							.getJavaClassStyleFullName(mapperClassName);
					rdf2xmlMapperByClassName
							.put(javaClassName,
									customClassLoader
											.loadClass(javaClassName
													+ RDF_XML_SUFIX));
					xml2rdfMapperByClassName
							.put(javaClassName,
									customClassLoader
											.loadClass(javaClassName
													+ XML_RDF_SUFIX));
					LOG.debug("Loaded mapping {}", mapperClassName);
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new MapperException(e);
		}
		LOG.debug("Loaded RDF to XML mapper service");
		return true;
	}

	/**
	 * On a LOAD event, refreshes mapper classes; on an UNLOAD event, drops them.<br>
	 * When loading, if the mapping info is not available in the current
	 * classloader, the mapper jar is taken from the rdfxml folder inside the
	 * active project's PSM folder, named {project_name}_rdfxml.jar<br>
	 * 
	 * Then existing classes in the class loader for RDF -> XML and XML -> RDF
	 * mapping are loaded.
	 * 
	 */
	@Override
	public void onEvent(IndexEvent pEvent) {
		try {
			switch (pEvent.getType()) {
			case UNLOAD:
				unload();
				break;
			case LOAD:
				// The boolean result of load is ignored. Exceptions from either branch are logged,
				// not rethrown.
				load();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			LOG.error("Error reloading RDFXMLMapperServiceImpl", e);
		}
	}

	/**
	 * 
	 * 
	 * Checks if it is necessary to load a jar with mapping file.
	 *
	 * It is not necessary to do so when the mapping info properties file of
	 * the active project is found in current classloader.
	 * 
	 * @return <i>true</i> if it is necessary to load a jar with mapping
	 *         classes, <i>false</i> otherwise.
	 * 
	 */
	private boolean needLoadMappersJar() {
		// The lookup uses this class's own loader, not the custom wrapper.
		return this
				.getClass()
				.getClassLoader()
				.getResource(
						MapperUtils.getJarContentInfoFilename(conf
								.getWebContext().getActiveProject())) == null;
	}

	/**
	 * Return the classes to be mapped, read from the mapping info properties
	 * file, each implemented by the associated Mapper classes:<BR>
	 * <OL>
	 * <LI>XML2RDF &lt;MappableClass&gt;Xml2Rdf</LI>
	 * <LI>RDF2XML &lt;MappableClass&gt;Rdf2Xml</LI>
	 * </OL>
	 * 
	 * @param cl
	 *            not null, class loader holding the mapping info file
	 */
	private Collection<URIRef> loadMappables(final ClassLoaderWrapper cl)
			throws MapperException {
		checkNonNull(cl);
		final Properties mappersInfoProperties = new Properties();
		InputStreamReader isr = null;
		try {
			// The file is read as UTF-8. A missing resource fails here and becomes a
			// MapperException.
			isr = new InputStreamReader(cl.getResourceAsStream(MapperUtils
					.getJarContentInfoFilename(conf.getWebContext()
							.getActiveProject())), "UTF8");
			mappersInfoProperties.load(isr);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			throw new MapperException(e);
		} finally {
			Util.close(isr);
		}
		Collection<URIRef> urirefs = new ArrayList<URIRef>();
		// Only property values are used and keys are ignored. Each value must be the URI of a
		// mappable class, and equal values give duplicate entries.
		for (Object prop : mappersInfoProperties.values()) {
			urirefs.add(new URIRef((String) prop));
		}
		return urirefs;
	}
}
