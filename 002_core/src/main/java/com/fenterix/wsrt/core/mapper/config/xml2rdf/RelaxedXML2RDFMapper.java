/*
 * Maps XML elements onto RDF leniently. isNewInstance always reports that no new instance starts,
 * isValidPath accepts the path unless isTopWrongElement flags the parent, and literal text that
 * fails validation is only logged. Both path checks first copy the RDF binding from the equal
 * element already in the path onto the current element, so it reuses that binding.
 */
package com.fenterix.wsrt.core.mapper.config.xml2rdf;

import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.MapperMode;
import com.fenterix.wsrt.core.mapper.config.MappingElement;
import com.fenterix.wsrt.core.mapper.config.MappingElementResult;
import com.fenterix.wsrt.core.mapper.config.MappingError;
import com.fenterix.wsrt.core.mapper.config.MappingErrorType;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Mapper} implementation where:
 * <ul>
 * <li>no new element instances are created</li>
 * <li>invalid literals are only logged, never rejected</li>
 * </ul>
 * 
 * @see AbstractXML2RDFMapper
 */
public class RelaxedXML2RDFMapper extends AbstractXML2RDFMapper
{
    /**
     * Logging system
     */
    private static Logger LOG = LoggerFactory.getLogger(RelaxedXML2RDFMapper.class);
    
    @Override
    public void init()
    {
        super.init();
    }
    
    @Override
    protected MappingElementResult isNewInstance(MappingElement current, MappingElement parent, List<MappingElement> path)
            throws MapperException
    {
        // This error rides along with the false result on every call; no path makes this method
        // report a new instance.
        MappingError error = new MappingError(MappingErrorType.STRUCTURE, "Never new instance in relaxed mode");
        if (path.contains(current))
        {
            // The lookup goes through indexOf because the path holds an element that is equal to
            // current but may be a different object, and that stored element carries the RDF
            // binding to reuse.
            current.setRdf(path.get(path.indexOf(current)).getRdf());
        }
        return new MappingElementResult(current, false, path, error);
    }
    
    @Override
    protected MappingElementResult isValidPath(MappingElement current, MappingElement parent, List<MappingElement> path)
    {
        boolean valid = !isTopWrongElement(parent);
        MappingError error = null;
        if (!valid)
        {
            // The error is only set when the parent is flagged, so a valid result carries a null
            // error.
            error = new MappingError(MappingErrorType.STRUCTURE, "Wrong element in path");
        }
        if (path.contains(current))
        {
            current.setRdf(path.get(path.indexOf(current)).getRdf());
        }
        return new MappingElementResult(current, valid, path, error);
    }
    
    @Override
    protected boolean hasCloseParent(MappingElement parent, MappingElement son)
    {
        // Returning false means a parent is never closed early because of a son in this mode.
        return false;
    }
    
    @Override
    public MapperMode getMode()
    {
        return MapperMode.RELAXED;
    }
    
    @Override
    protected Map<AbstractXML2RDFMapper.Properties, Object> getProperties()
    {
        return null;
    }
    
    @Override
    protected boolean isValidCharsElement(MappingElement element, String elementChars)
    {
        if (!validateLiteral(element.getRdf(), elementChars))
        {
            LOG.warn("Not valid element '{}' with text '{}'", element.getXml().getLocalName(), elementChars);
        }
        // This returns true even after the warning, so invalid text is still accepted.
        return true;
    }
    
}
