/* Stand-in for the host platform's search criteria of the visiting card / search component. */
package br.com.meldaria.modelcore.helper.cartaovisita;

import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CartaoVisitaHelper {

    public static class Criteria {
        private final String entityName;
        private final String query;
        private String pkValue;
        private int limit;
        private int currentPage;
        private String pkFieldName;
        private String fieldName;
        private String descriptionFieldName;
        private PesquisaHelper.PesquisaListener pesquisaListener;
        private boolean showFinderError;
        private boolean showInactives;
        private String localEntityName;
        private boolean ignoreEntityCriteria;
        private boolean compacted;
        private ExternalCriteria externalCriteria;

        public Criteria(String entityName) {
            this(entityName, null);
        }

        public Criteria(String entityName, String query) {
            this.entityName = entityName;
            this.query = query;
        }

        public void setPkValue(String pkValue) {
            this.pkValue = pkValue;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void setCurrentPage(int currentPage) {
            this.currentPage = currentPage;
        }

        public void setPkFieldName(String pkFieldName) {
            this.pkFieldName = pkFieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public void setDescriptionFieldName(String descriptionFieldName) {
            this.descriptionFieldName = descriptionFieldName;
        }

        public void setPesquisaListener(PesquisaHelper.PesquisaListener pesquisaListener) {
            this.pesquisaListener = pesquisaListener;
        }

        public void setShowFinderError(boolean showFinderError) {
            this.showFinderError = showFinderError;
        }

        public void setShowInactives(boolean showInactives) {
            this.showInactives = showInactives;
        }

        public void setLocalEntityName(String localEntityName) {
            this.localEntityName = localEntityName;
        }

        public void setIgnoreEntityCriteria(boolean ignoreEntityCriteria) {
            this.ignoreEntityCriteria = ignoreEntityCriteria;
        }

        public void setCompacted(boolean compacted) {
            this.compacted = compacted;
        }

        public void setExternalCriteria(ExternalCriteria externalCriteria) {
            this.externalCriteria = externalCriteria;
        }
    }

    public static class ExternalCriteria {
        private String query;
        private final List<Object> params = new ArrayList<>();
        private final Map<String, String> otherPks = new LinkedHashMap<>();

        public void setQuery(String query) {
            this.query = query;
        }

        public void addParam(Object param) {
            params.add(param);
        }

        public void addOtherPk(String name, String value) {
            otherPks.put(name, value);
        }
    }
}
