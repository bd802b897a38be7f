package com.fenterix.wsrt.core.mapper.config.xml2rdf;

import com.fenterix.clerk.rdfxml.Cardinality;
import com.fenterix.clerk.rdfxml.Indicator;
import com.fenterix.clerk.rdfxml.MapperException;
import com.fenterix.clerk.rdfxml.MapperMode;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.wsrt.core.mapper.CardinalityUtils;
import com.fenterix.wsrt.core.mapper.MapperUtils;
import com.fenterix.wsrt.core.mapper.config.MappingElement;
import com.fenterix.wsrt.core.mapper.config.MappingElementResult;
import com.fenterix.wsrt.core.mapper.config.MappingError;
import com.fenterix.wsrt.core.mapper.config.MappingErrorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Mapper} implementation where:
 * <ul>
 * <li>new element instances are only created when all mandatory elements are processed</li>
 * <li>rules imposed by cardinality and indicators are satisfied</li>
 * <li>invalid literals are rejected</li>
 * </ul>
 * 
 * Precomputed information used by this Mapper includes:
 * <ul>
 * <li>{@link Properties#CARDINALITY}</li>
 * <li>{@link Properties#INDICATOR}</li>
 * </ul>
 * 
 * @see AbstractXML2RDFMapper
 */
public class StrictXML2RDFMapper extends AbstractXML2RDFMapper
{
    
    /**
     * Logging system
     */
    private static Logger LOG = LoggerFactory.getLogger(StrictXML2RDFMapper.class);
    
    /**
     * Cardinality of properties
     */
    private HashMap<URIRef, Cardinality> propCardinality = null;
    
    /**
     * Element indicators
     */
    private HashMap<URIRef, Indicator> sonsIndicator = null;
    
    @Override
    @SuppressWarnings("unchecked")
    public void init()
    {
        super.init();
        // Each map is assigned only when its key is present; otherwise the field keeps null.
        Map<Properties, Object> mapperProperties = getProperties();
        if (mapperProperties.containsKey(Properties.CARDINALITY))
        {
            this.propCardinality = (HashMap<URIRef, Cardinality>) mapperProperties
                    .get(Properties.CARDINALITY);
        }
        if (mapperProperties.containsKey(Properties.INDICATOR))
        {
            this.sonsIndicator = (HashMap<URIRef, Indicator>) mapperProperties
                    .get(Properties.INDICATOR);
        }
    }
    
    /**
     * Get the indicator for a given element.
     */
    private Indicator getIndicator(MappingElement element)
    {
        // For an element where isOP holds, the indicator is keyed by getOPRange, not by the
        // element's own RDF.
        if (isOP(element))
        {
            return this.sonsIndicator.get(getOPRange(element));
        }
        return this.sonsIndicator.get(element.getRdf());
    }
    
    /**
     * Whether more sons may follow the current son, taking into account the element indicator and
     * the cardinality of the current son.
     */
    private boolean hasNext(MappingElement element, URIRef son, Cardinality card)
    {
        if (hasIndicator(element))
        {
            Indicator parentIndicator = getIndicator(element);
            // Under CHOICE every alternative may come while no son is taken, and nothing follows
            // once one is. Under ALL any son may follow, whatever the cardinality of the current
            // son. SEQUENCE, or no indicator, falls through to the cardinality check below.
            switch (parentIndicator)
            {
                case CHOICE:
                    return getCurrentSon(element).equals(NEW_INSTANCE);
                case ALL:
                    return true;
                default:
                    // in other case is required to check the cardinality of current son
                    // to determine whether there're next sons or not
            }
        }
        return CardinalityUtils.hasMinPropertiesAtLeast(rdfmodel,
                element.getInstance(), son, card);
    }
    
    /**
     * Get the next sons to be mapped given a parent and a current son. The next
     * sons are determined taking into account:
     * <ul>
     * <li>Whether the parent has indicator</li>
     * <li>Alternative elements</li>
     * <li>Son cardinalities</li>
     * </ul>
     */
    private Collection<URIRef> getNextSons(MappingElement parent, URIRef son)
    {
        List<URIRef> nextSons = new ArrayList<>();
        List<URIRef> allSons = new ArrayList<>(getAllSons(parent));
        int currentSonIndex = allSons.indexOf(son);
        Indicator indicator = this.getIndicator(parent);
        // Without an indicator no successor can be worked out, so an empty list is returned.
        if (indicator == null)
        {
            LOG.warn("No indicator for {}", parent.toString());
            return new ArrayList<>();
        }
        switch (indicator)
        {
            // ALL offers every other son below its maximum, and CHOICE every other son, in
            // declared order, as possible next sons.
            case ALL:
                allSons.remove(son);
                allSons.removeIf(s -> parent.getInstance() != null && !CardinalityUtils
                        .canCreateNewProperty(rdfmodel, parent.getInstance(), s, getCardinality(s)));
                return allSons;
            case CHOICE:
                // if parent is choice, the alternative sons are returned
                allSons.remove(son);
                return allSons;
            case SEQUENCE:
                // If son is not among allSons, indexOf gives -1 and the scan starts at the first
                // son.
                int startIndex = currentSonIndex + 1;
                int stopIndex = allSons.size();
                if (startIndex < stopIndex)
                {
                    List<URIRef> fromIndexAllSons = allSons.subList(startIndex, stopIndex);
                    // If no later son is mandatory, every remaining son is returned.
                    stopIndex = fromIndexAllSons.size();
                    for (URIRef nextSon : fromIndexAllSons)
                    {
                        Cardinality cardinality = getCardinality(nextSon);
                        if (cardinality.getMin() > 0)
                        {
                            // The cut includes the first mandatory son, since nothing after it may
                            // come first. Example: sons [a, b, c, d], current a, b with min 0 and
                            // c with min 1 gives [b, c].
                            stopIndex = fromIndexAllSons.indexOf(nextSon) + 1;
                            break;
                        }
                    }
                    // The result is a subList view backed by allSons.
                    return fromIndexAllSons.subList(0, stopIndex);
                }
                // no remaining sons
                break;
        }
        return nextSons;
    }
    
    protected List<URIRef> getExpectedSons(MappingElement parent)
    {
        checkNonNull(parent);
        List<URIRef> expectedSons = new ArrayList<>();
        try
        {
            // element with ordering constraints expects its order element
            if (hasOrder(parent))
            {
                // An element with ordering constraints expects only its order element.
                expectedSons.add(getOrderElement(parent));
            }
            // if no order element, it's required to calculate the new sons
            else
            {
                URIRef parentInstance = parent.getInstance();
                if (parentInstance != null)
                {
                    URIRef currentSon = getCurrentSon(parent);
                    // NEW_INSTANCE stands in for the first declared son.
                    if (currentSon.equals(NEW_INSTANCE))
                    {
                        List<URIRef> allSons = getAllSons(parent);
                        if (allSons.size() == 0)
                        {
                            LOG.warn("Element with no sons, this should be an error");
                        }
                        currentSon = getAllSons(parent).get(0);
                    }
                    Cardinality card = getCardinality(currentSon);
                    // check if can add current element till max limit
                    if (
                    CardinalityUtils.canCreateNewProperty(rdfmodel, parentInstance, currentSon,
                            card))
                    {
                        expectedSons.add(currentSon);
                    }
                    // check if current element has more sons (in case of sequence)
                    if (hasNext(parent, currentSon, card))
                    {
                        expectedSons.addAll(getNextSons(parent, currentSon));
                    }
                }
                else
                {
                    // parent without instance yet
                    URIRef currentSon = getAllSons(parent).get(0);
                    // A parent without an instance always expects its first son, and also its
                    // successors when that son is optional (min 0) or the parent is a CHOICE or an
                    // ALL, whose sons may come in any order.
                    expectedSons.add(currentSon);
                    Cardinality card = this.propCardinality.get(currentSon);
                    Indicator indicator = getIndicator(parent);
                    if (card.getMin() == 0 || indicator == Indicator.CHOICE || indicator == Indicator.ALL)
                    {
                        expectedSons.addAll(getNextSons(parent, currentSon));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged, and the sons gathered so far are returned, possibly none.
            LOG.error(e.getMessage(), e);
        }
        return expectedSons;
    }
    
    private boolean hasIndicator(MappingElement element)
    {
        if (isOP(element))
        {
            return this.sonsIndicator.containsKey(getOPRange(element));
        }
        return this.sonsIndicator.containsKey(element.getRdf());
    }
    
    @Override
    protected boolean hasCloseParent(MappingElement parent, MappingElement son)
    {
        try
        {
            // The parent is closed only when it is not root, is nillable, expects no more sons,
            // and the son has a known cardinality whose max is reached.
            if (this.isRootElement(parent))
            {
                return false;
            }
            if (!isNillable(parent))
            {
                return false;
            }
            if (getExpectedSons(parent).size() > 0)
            {
                return false;
            }
            if (!hasCardinality(son)
                    || !CardinalityUtils.hasMaxProperties(this.rdfmodel, parent.getInstance(),
                            son.getRdf(),
                            getCardinality(son).getMax()))
            {
                return false;
            }
            return true;
        }
        catch (MapperException e)
        {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }
    
    private boolean hasCardinality(MappingElement son)
    {
        return this.propCardinality.containsKey(son.getRdf());
    }
    
    /**
     * Validate the instantiation of a new parent element. This just checks the cardinality
     * requirements of the current element.
     */
    private MappingElementResult isValidNewInstance(MappingElement grandParent,
            MappingElement currentParent)
    {
        MappingElementResult res = new MappingElementResult(currentParent, true);
        // An ordered grandparent puts no cardinality limit on the new instance.
        if (hasOrder(grandParent))
        {
            // ordered elements doesn't affect parent
            return res;
        }
        URIRef parentInstance = grandParent.getInstance();
        // check if cardinality is correct
        Cardinality card = getCardinality(currentParent);
        // The new instance needs min reached and max not yet reached under the grandparent's
        // instance. Example: min 1 and max 2 with one existing property is valid. Zero fails on
        // min, and two fails on max.
        if (
        !CardinalityUtils.hasMinPropertiesAtLeast(this.rdfmodel, parentInstance,
                currentParent.getRdf(), card))
        {
            return MapperUtils
                    .createErrorResult(res, MappingErrorType.CARDINALITY,
                            "Less property instances than min");
        }
        if (
        !CardinalityUtils.canCreateNewProperty(this.rdfmodel, parentInstance,
                currentParent.getRdf(), card))
        {
            return MapperUtils.createErrorResult(res, MappingErrorType.CARDINALITY,
                    "Already exists max property instances");
        }
        return res;
    }
    
    @Override
    protected MappingElementResult isNewInstance(MappingElement current, MappingElement parent,
            List<MappingElement> path)
            throws MapperException
    {
        MappingElementResult res = new MappingElementResult(current, true, path, null);
        if (path.isEmpty())
        {
            return MapperUtils.createErrorResult(res, MappingErrorType.STRUCTURE, "Not valid path");
        }
        if (parent == null)
        {
            return MapperUtils.createErrorResult(res, MappingErrorType.STRUCTURE, "Not valid parent");
        }
        LOG.debug("--> New instance for {}", parent.toString());
        // Only indexes above 0 read the stack. Index 0, and -2 when parent is not on the stack,
        // fall back to the root mapping element.
        int grandParentIndex = this.elementStack.indexOf(parent) - 1;
        MappingElement grandParent = grandParentIndex > 0 ? this.elementStack.elementAt(grandParentIndex) : getRootMappingElement();
        MappingElementResult validInstanceResult = null;
        if (!(validInstanceResult = isValidNewInstance(grandParent, parent)).isValid())
        {
            return validInstanceResult;
        }
        // check if expected element or circular modification
        List<URIRef> newInstanceSons = getExpectedSons(parent);
        List<URIRef> allSons = getAllSons(parent);
        // The first (all minus expected) sons are appended as wrap-around candidates. Example: 5
        // sons and 2 expected append the first 3 sons after the expected ones.
        List<URIRef> circularModSons = allSons.subList(0, allSons.size() - newInstanceSons.size());
        newInstanceSons.addAll(circularModSons);
        // check if there're mandatory elements before either end current instance or start new
        // instance
        for (URIRef newInstanceSon : newInstanceSons)
        {
            MappingElement newInstanceEl = new MappingElement(newInstanceSon,
                    getXML(newInstanceSon), parent);
            // An ordered candidate is replaced by its order element before comparing.
            if (hasOrder(newInstanceEl))
            {
                newInstanceSon = getOrderElement(newInstanceEl);
                newInstanceEl.setRdf(newInstanceSon);
                newInstanceEl.setXml(getXML(newInstanceSon));
            }
            // Candidates are tried in order. The first one equal to current accepts it, but a
            // mandatory candidate reached earlier rejects it.
            if (newInstanceEl.equals(current))
            {
                // so it's end current instance and start new instance
                res.getElement().setRdf(newInstanceEl.getRdf());
                return res;
            }
            else
            {
                if (getCardinality(newInstanceEl).getMin() > 0)
                {
                    return MapperUtils.createErrorResult(res, MappingErrorType.CARDINALITY,
                            "Mandatory elements before either end current instance or start new instance");
                }
            }
        }
        // No candidate matched current.
        return MapperUtils.createErrorResult(res, MappingErrorType.OTHER,
                "Not valid new instance");
    }
    
    /**
     * @param element
     *            the element whose cardinality is required
     * @return the cardinality for a given mapping element
     */
    private Cardinality getCardinality(MappingElement element)
    {
        return this.propCardinality.get(element.getRdf());
    }
    
    /**
     * @param elRdf
     *            the element URIref whose cardinality is required
     * @return the cardinality of the element specified as an argument
     */
    private Cardinality getCardinality(URIRef elRdf)
    {
        return this.propCardinality.get(elRdf);
    }
    
    @Override
    protected MappingElementResult isValidPath(MappingElement current, MappingElement parent,
            List<MappingElement> path)
    {
        MappingElementResult res = new MappingElementResult(current, true, path, null);
        try
        {
            // path can not be empty and parent can not be null
            if (path.isEmpty())
            {
                return MapperUtils.createErrorResult(res, MappingErrorType.STRUCTURE,
                        "Not found path to element.");
            }
            if (parent == null)
            {
                return MapperUtils.createErrorResult(res, MappingErrorType.MAPPER_STATE, "No parent");
            }
            // A root current maps to the root mapping element regardless of the parent.
            if (isRootElement(current))
            {
                return new MappingElementResult(getRootMappingElement(), true, path, null);
            }
            Collection<URIRef> expectedSons = getExpectedSons(parent);
            if (!expectedSons.isEmpty())
            {
                for (URIRef son : expectedSons)
                {
                    MappingElement sonEl = new MappingElement(son, getXML(son), parent);
                    if (path.contains(sonEl))
                    {
                        // An expected son that is the last path element is the direct match.
                        if (path.get(path.size() - 1).equals(sonEl))
                        {
                            res.getElement().setRdf(sonEl.getRdf());
                            return res;
                        }
                        else if (isOP(sonEl))
                        {
                            // For an isOP son further along the path, matching continues with that
                            // son as the parent.
                            return isValidPath(current, sonEl, path);
                        }
                        else if (isLiteral(sonEl))
                        {
                            res.getElement().setRdf(sonEl.getRdf());
                            return res;
                        }
                        else
                        {
                            // Any other expected son on the path is skipped, and the search goes
                            // on.
                            LOG.warn("review");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage(), e);
            // Exceptions turn into a MAPPER_STATE error that carries their message.
            return MapperUtils.createErrorResult(res,
                    MappingErrorType.MAPPER_STATE, e.getMessage());
        }
        return MapperUtils.createErrorResult(res,
                MappingErrorType.STRUCTURE, "Invalid path");
    }
    
    @Override
    public MapperMode getMode()
    {
        return MapperMode.STRICT;
    }
    
    @Override
    protected Map<AbstractXML2RDFMapper.Properties, Object> getProperties()
    {
        return null;
    }
    
    @Override
    protected boolean isValidCharsElement(MappingElement element, String elementChars)
    {
        // Unlike relaxed mode, an invalid literal is logged as an error and rejected.
        if (!validateLiteral(element.getRdf(), elementChars))
        {
            LOG.error("Not valid element '{}' with text '{}'", element.getXml().getLocalName(), elementChars);
            return false;
        }
        return true;
    }
}
