/*
 * Collects filter settings for timeline rows and turns them into SQL over table TFPDPT. Key fields
 * added with addPk become LIKE tests on PKS, and criteria type keys become a TIPO IN list. Title
 * and description become lower-cased LIKE tests. buildQuery joins all of these with one WHERE
 * followed by AND. Per-type criteria strings and their named-parameter values stay outside that
 * query and are read back by type.
 */
package br.com.meldaria.pes.model.tables.DP;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class TimelineFilterParams {
    /**
     * Per type, the accumulated SQL condition; a null value marks a type added by addAllTypes
     * without a condition of its own.
     */
    private HashMap<TimelineItem.TimelineItemType, String> childCriteria;
    private HashMap<TimelineItem.TimelineItemType, HashMap<String, Object>> childCriteriaValues;
    private HashMap<String, String> pksMap = new HashMap<>();
    /**
     * Set by getWhere after the first condition so later ones get AND; buildQuery resets it before
     * each build.
     */
    private boolean usingWhere;

    public String title;
    public String description;
    public String search;
    public boolean searchAll;

    public TimelineFilterParams(){
        childCriteria = new HashMap<>();
        childCriteriaValues = new HashMap<>();
    }

    /**
     * Joins repeated values for one field with commas: addPk("X", 1) and then addPk("X", 2) leave
     * X mapped to 1,2.
     */
    public void addPk(String field, Object value){
        String aux = value.toString();
        if(pksMap.containsKey(field)){
            aux = pksMap.get(field)+","+getValue(value);
        }

        pksMap.put(field, aux);
    }

    /**
     * Repeated calls for one type OR the conditions together: a and then b give ((a) OR (b)).
     * Values merge by putAll, so a repeated parameter name keeps only the later value. The map
     * from the first call is stored and later added into, not copied.
     */
    public void addCriteria(TimelineItem.TimelineItemType type, String criteria, HashMap<String, Object> values){
        String crr = null;
        HashMap<String, Object> vaux = null;

        if(childCriteria.containsKey(type)){
            crr = childCriteria.get(type);
            vaux = childCriteriaValues.get(type);
        }

        if(crr != null)
            crr = "("+crr+" OR ("+criteria+"))";
        else
            crr = "("+criteria+")";

        if(vaux != null)
            vaux.putAll(values);
        else
            vaux = values;

        childCriteria.put(type, crr);
        childCriteriaValues.put(type, vaux);
    }

    public boolean haveTypes(){
        return (childCriteria != null && childCriteria.size() > 0);
    }

    public boolean havePks(){
        return (pksMap != null && pksMap.size() > 0);
    }

    public boolean haveTitle(){
        return (!isStringEmpty(title));
    }

    public boolean haveDescription(){
        return (!isStringEmpty(description));
    }

    public boolean haveSearchAll(){
        return (searchAll && !isStringEmpty(search));
    }

    /**
     * True only when the type has both a non-null condition and a non-null value map, so types
     * added by addAllTypes give false.
     */
    public boolean haveChildFields(TimelineItem.TimelineItemType type){
        return haveTypes() &&
                childCriteria != null && childCriteriaValues != null &&
                childCriteria.containsKey(type) && childCriteria.get(type) != null &&
                childCriteriaValues.containsKey(type) && childCriteriaValues.get(type) != null;
    }

    /**
     * Lists every type key, including keys with null conditions, as quoted codes, such as TIPO IN
     * ('F','M'); the order follows HashMap iteration.
     */
    public String getTypesQuery(){
        if(!haveTypes()) return "";

        StringBuilder result = new StringBuilder();

        for (Map.Entry<TimelineItem.TimelineItemType, String> entry: childCriteria.entrySet())
        {
            TimelineItem.TimelineItemType key = entry.getKey();
            if(!result.toString().equals("")){
                result.append(",");
            }
            result.append("'"+key.toString()+"'");
        }

        return "TIPO IN ("+result.toString()+")";
    }

    /**
     * Each field becomes a substring test on PKS, so X mapped to 1,2 gives PKS LIKE '%X:1,2%';
     * tests are joined with AND.
     */
    public String getPksQuery(){
        String query = "";
        for (Map.Entry<String, String> entry: pksMap.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            String search = key+":"+value;
            if(!query.equals(""))
                query += " AND ";
            query += "PKS LIKE '%"+escapeLiteral(search)+"%'";
        }

        return "( "+query+" )";
    }

    public String getChildQuery(TimelineItem.TimelineItemType type){
        String query = "";
        if(childCriteria.containsKey(type)){
            query = childCriteria.get(type);
        }

        return query;
    }

    public HashMap<String, Object> getCriteriaValues(TimelineItem.TimelineItemType type){
        return childCriteriaValues.get(type);
    }

    /**
     * Appends the pk, type, title and description conditions in that order. Title and description
     * get no wildcards, so they match exactly unless the caller included %.
     */
    public String buildQuery(boolean orderBy){
        StringBuilder query = new StringBuilder("SELECT * FROM TFPDPT");

        usingWhere = false;

        if(havePks()){
            query.append(getWhere(getPksQuery()));
        }

        if(haveTypes()){
            query.append(getWhere(getTypesQuery()));
        }

        if(haveTitle()){
            query.append(getWhere("LOWER(TITULO) LIKE '"+escapeLiteral(title.toLowerCase())+"'"));
        }

        if(haveDescription()){
            query.append(getWhere("LOWER(DESCRICAO) LIKE '"+escapeLiteral(description.toLowerCase())+"'"));
        }
        if(orderBy)
        query.append(" ORDER BY DHALTER DESC");

        return query.toString();
    }

    /**
     * Adds each missing type as a null entry, so getTypesQuery lists it while haveChildFields
     * stays false for it.
     */
    public void addAllTypes(){
        for(TimelineItem.TimelineItemType type : TimelineItem.TimelineItemType.values()){
            if(!childCriteria.containsKey(type)){
                childCriteria.put(type, null);
                childCriteriaValues.put(type, null);
            }
        }
    }

    public void removeType(TimelineItem.TimelineItemType type){
        if(childCriteria != null && childCriteria.containsKey(type)){
            childCriteria.remove(type);
        }

        if(childCriteriaValues != null && childCriteriaValues.containsKey(type)){
            childCriteriaValues.remove(type);
        }
    }

    public boolean containsKeys(String key){
        return (pksMap != null && pksMap.containsKey(key));
    }

    /**
     * Parses through double, so a joined value such as 1,2 throws NumberFormatException; a missing
     * key gives null.
     */
    public BigDecimal getBigDecimal(String key){
        if(!containsKeys(key)) return null;
        return BigDecimal.valueOf(Double.parseDouble(pksMap.get(key)));
    }

    private boolean isStringEmpty(String stg){
        return stg == null || stg.trim().equals("");
    }

    // Doubles single quotes so the text stays inside its SQL string literal
    private String escapeLiteral(String text){
        return text.replace("'", "''");
    }

    private String getWhere(String condition){
        if(!usingWhere){
            usingWhere = true;
            return " WHERE "+condition;
        }else{
            return " AND "+condition;
        }
    }

    private String getValue(Object value){
        if(value instanceof String)
            return "'"+value.toString()+"'";
        else
            return value.toString();
    }
}
