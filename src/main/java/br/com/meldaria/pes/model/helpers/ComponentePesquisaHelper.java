/*
 * Turns an XML criteria element into a CartaoVisitaHelper.Criteria for a search. buildCriteria
 * reads the entity and then either a primary key or a free query with paging. It also reads
 * optional display options and listener, plus an optional external criteria whose typed parameters
 * are parsed by convertParameterToType and convertStringToType. Alongside sit a Gson serializer
 * for TimeUtils.OnlyDate, a favourites request holder, and a builder that turns string key values
 * into an EntityPrimaryKey using the entity's key members.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ComponentePesquisaHelper {
  private JdbcWrapper jdbc;
  
  private EntityFacade entityFacade;
  
  public ComponentePesquisaHelper(EntityFacade entityFacade, JdbcWrapper jdbc) {
    this.entityFacade = entityFacade;
    this.jdbc = jdbc;
  }
  
  public CartaoVisitaHelper.Criteria buildCriteria(Element criteriaElem) throws Exception {
    String entityName = XMLUtils.getRequiredAttributeAsString(criteriaElem, "entityName");
    String queryValue = XMLUtils.getContentChildAsString(criteriaElem, "query");
    String pkValue = XMLUtils.getContentChildAsString(criteriaElem, "pk");
    CartaoVisitaHelper.Criteria criteria = null;
    // A pk lookup fixes the limit to 1; the query text and the limit and currentPage attributes
    // are then ignored.
    if (pkValue != null) {
      criteria = new CartaoVisitaHelper.Criteria(entityName);
      criteria.setPkValue(pkValue);
      criteria.setLimit(1);
    } else {
      criteria = new CartaoVisitaHelper.Criteria(entityName, queryValue);
      BigDecimal limit = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "limit");
      if (limit != null)
        criteria.setLimit(limit.intValue()); 
      BigDecimal currentPage = XMLUtils.getAttributeAsBigDecimal(criteriaElem, "currentPage");
      if (currentPage != null)
        criteria.setCurrentPage(currentPage.intValue()); 
    } 
    // Without an options child the pk, field and description field names are not set on the
    // criteria.
    Element options = XMLUtils.getChild(criteriaElem, "options");
    if (options != null) {
      String pkFieldName = XMLUtils.getAttributeAsString(options, "pkFieldName");
      String fieldName = XMLUtils.getAttributeAsString(options, "fieldName");
      String descriptionFieldName = XMLUtils.getAttributeAsString(options, "descriptionFieldName");
      String listenerName = XMLUtils.getAttributeAsString(options, "listener");
      String showFinderError = XMLUtils.getAttributeAsString(options, "showFinderError");
      String showInactives = XMLUtils.getAttributeAsString(options, "showInactives");
      criteria.setPkFieldName(pkFieldName);
      criteria.setFieldName(fieldName);
      criteria.setDescriptionFieldName(descriptionFieldName);
      // Flags go through parseBoolean, so any value other than "true" in any case gives false; a
      // missing or empty attribute leaves the setting untouched.
      if (StringUtils.isNotEmpty(listenerName))
        criteria.setPesquisaListener(getPesquisaListener(listenerName)); 
      if (StringUtils.isNotEmpty(showFinderError))
        criteria.setShowFinderError(Boolean.parseBoolean(showFinderError)); 
      if (StringUtils.isNotEmpty(showInactives))
        criteria.setShowInactives(Boolean.parseBoolean(showInactives)); 
    } 
    criteria.setLocalEntityName(XMLUtils.getAttributeAsString(criteriaElem, "localEntityName"));
    criteria.setIgnoreEntityCriteria(XMLUtils.getAttributeAsBoolean(criteriaElem, "ignoreEntityCriteria"));
    criteria.setCompacted(XMLUtils.getAttributeAsBoolean(criteriaElem, "compacted"));
    CartaoVisitaHelper.ExternalCriteria externalCriteria = buildExternalCriteria(criteriaElem);
    if (externalCriteria != null)
      criteria.setExternalCriteria(externalCriteria); 
    // Receives null when the element has no txProperties child.
    CRUDUtils.setupTxProperties(criteriaElem.getChild("txProperties"));
    return criteria;
  }
  
  /**
   * Loads the class through the context class loader. The class must implement PesquisaListener
   * and be instantiable by newInstance, which needs an accessible no-argument constructor. A null
   * name returns null.
   */
  private static PesquisaHelper.PesquisaListener getPesquisaListener(String listenerClassName) throws Exception {
    PesquisaHelper.PesquisaListener listener = null;
    if (listenerClassName != null) {
      Class listenerClass = ClasspathUtils.getClassFromContextClassLoader(listenerClassName);
      if (listenerClass == null || !PesquisaHelper.PesquisaListener.class.isAssignableFrom(listenerClass))
        throw new IllegalArgumentException("Classe de listener de pesquisa inválida: " + listenerClassName);
      listener = (PesquisaHelper.PesquisaListener)listenerClass.newInstance();
    } 
    return listener;
  }
  
  /**
   * Returns null when there is no externalCriteria child, so buildCriteria leaves it unset.
   * Otherwise query is required, and params and otherPks are read in document order.
   */
  private static CartaoVisitaHelper.ExternalCriteria buildExternalCriteria(Element criteriaElem) throws Exception {
    Element externalCriteriaElem = criteriaElem.getChild("externalCriteria");
    if (externalCriteriaElem != null) {
      CartaoVisitaHelper.ExternalCriteria externalCriteria = new CartaoVisitaHelper.ExternalCriteria();
      externalCriteria.setQuery(XMLUtils.getRequiredContentChildAsString(externalCriteriaElem, "query"));
      Element paramsElem = externalCriteriaElem.getChild("params");
      if (paramsElem != null) {
        List<Element> paramsList = paramsElem.getChildren();
        for (Element paramElem : paramsList)
          externalCriteria.addParam(convertParameterToType(paramElem)); 
      } 
      Element otherPksElem = externalCriteriaElem.getChild("otherPks");
      if (otherPksElem != null) {
        List<Element> pksList = otherPksElem.getChildren();
        for (Element pkElem : pksList) {
          String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
          // Each otherPks child supplies a name attribute and its text as the value.
          String pkValue = XMLUtils.getContentAsString(pkElem);
          externalCriteria.addOtherPk(pkName, pkValue);
        } 
      } 
      return externalCriteria;
    } 
    return null;
  }
  
  private static Object convertParameterToType(Element paramElem) throws Exception {
    String type = XMLUtils.getRequiredAttributeAsString(paramElem, "type");
    String valueAsString = XMLUtils.getRequiredContentAsString(paramElem);
    return convertStringToType(type, valueAsString);
  }
  
  private static Object convertStringToType(String type, String valueAsString) throws Exception {
    Object value = null;
    // Empty text counts as no value for every type except "S", so an empty string parameter stays
    // "" while an empty number or date becomes a NullParameter.
    if (!"S".equals(type) && valueAsString != null && valueAsString.length() == 0)
      valueAsString = null; 
    if (valueAsString != null) {
      // Types are matched by indexOf on these hyphenated strings, so "F", "I", "N" or "T" parse as
      // BigDecimal, e.g. "N" with "12.5" gives 12.5.
      if ("F-I-N-T".indexOf(type) > -1) {
        value = new BigDecimal(valueAsString);
      } else if ("D-H".indexOf(type) > -1) {
        // These two placeholders resolve to the server's current date-time and to
        // TimeUtils.getToday(); any other text is parsed by buildTimestamp.
        if ("${server.dateTime}".equals(valueAsString)) {
          value = new Timestamp(System.currentTimeMillis());
        } else if ("${server.date}".equals(valueAsString)) {
          value = new Timestamp(TimeUtils.getToday());
        } else {
          value = TimeUtils.buildTimestamp(valueAsString);
        } 
      } else if ("S".equals(type)) {
        value = valueAsString;
      } else {
        // An unknown type raises this error only when a value is present; with no value it falls
        // through to the default null code below.
        throw SKError.registry(TSLevel.ERROR, "CORE_E02276", new IllegalStateException("Erro interno: Tipo não suportado: " + type));
      } 
      return value;
    } 
    // Null code chosen by type: "N" with "" gives NullParameter(2), "D" gives 91, and "S", "F" or
    // an unknown type keep 12.
    int sqlType = 12;
    if ("I-N-T".indexOf(type) > -1) {
      sqlType = 2;
    } else if ("D-H".indexOf(type) > -1) {
      sqlType = 91;
    } 
    return new NullParameter(sqlType);
  }
  
  /**
   * Formats OnlyDate values with the pattern given at construction.
   */
  public static class OnlyDateGsonSerializer implements JsonSerializer<TimeUtils.OnlyDate> {
    private String dateFormat;
    
    public OnlyDateGsonSerializer(String dateFormat) {
      this.dateFormat = dateFormat;
    }
    
    public JsonElement serialize(TimeUtils.OnlyDate src, Type srcType, JsonSerializationContext ctx) {
      // A new SimpleDateFormat per call means no formatter instance is shared between threads,
      // since SimpleDateFormat is not thread-safe.
      SimpleDateFormat sdf = new SimpleDateFormat(this.dateFormat);
      return new JsonPrimitive(sdf.format(src));
    }
  }
  
  /**
   * Holds an entity name, its key values as strings and a favourite flag.
   */
  public static class FavoritoRequest {
    public String entityName;
    
    public ArrayList<String> pkValues;
    
    public boolean isFavorito;
  }
  
  /**
   * pkValues must be in the same iteration order as the entity's key members, since they are
   * paired positionally. Example: key (CODEMP, CODFUNC) with values ["1", "42"] gives each value
   * converted by getFieldTypedValue to its field's type. A count mismatch raises an error before
   * any conversion.
   */
  public static EntityPrimaryKey buildEntityPrimaryKeyFromValues(EntityDAO entityDao, Collection<String> pkValues) throws Exception {
    Collection<EntityKeyMember> pkMembers = entityDao.getEntity().getEntityKey().getMembers();
    if (pkMembers.size() != pkValues.size())
      throw SKError.registry(TSLevel.ERROR, "CORE_E02275", new Exception("O numero de valores de PK passados deve ser o mesmo de chaves da entidade.")); 
    Iterator<EntityKeyMember> keyMemberIterator = pkMembers.iterator();
    Iterator<String> pkValuesIterator = pkValues.iterator();
    Object[] typedPkValues = new Object[pkMembers.size()];
    int i = 0;
    while (keyMemberIterator.hasNext() && pkValuesIterator.hasNext()) {
      String pkFieldName = keyMemberIterator.next().getFieldName();
      String pkValue = pkValuesIterator.next();
      typedPkValues[i++] = entityDao.getFieldTypedValue(pkValue, pkFieldName);
    } 
    return EntityPrimaryKey.getInstance(typedPkValues);
  }
}
