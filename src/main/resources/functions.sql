-- Functions of the host's Oracle database that H2 lacks, added as aliases when the database opens.
CREATE SCHEMA IF NOT EXISTS MELDARIA;
CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR "br.com.meldaria.jape.dao.OracleFunctions.toNumber";
CREATE ALIAS IF NOT EXISTS MONTHS_BETWEEN FOR "br.com.meldaria.jape.dao.OracleFunctions.monthsBetween";
CREATE ALIAS IF NOT EXISTS ORA_TRUNC_DATE FOR "br.com.meldaria.jape.dao.OracleFunctions.truncDate";
CREATE ALIAS IF NOT EXISTS SNK_TRUNC_DATE FOR "br.com.meldaria.jape.dao.OracleFunctions.truncDate";
CREATE ALIAS IF NOT EXISTS MELDARIA.SNK_TRUNC_DATE FOR "br.com.meldaria.jape.dao.OracleFunctions.truncDate";
CREATE ALIAS IF NOT EXISTS SNK_FORMAT_DATE FOR "br.com.meldaria.jape.dao.OracleFunctions.formatDate";
CREATE ALIAS IF NOT EXISTS MELDARIA.SNK_FORMAT_DATE FOR "br.com.meldaria.jape.dao.OracleFunctions.formatDate";
CREATE ALIAS IF NOT EXISTS SNK_DATE_ADD FOR "br.com.meldaria.jape.dao.OracleFunctions.dateAdd";
CREATE ALIAS IF NOT EXISTS MELDARIA.SNK_DATE_ADD FOR "br.com.meldaria.jape.dao.OracleFunctions.dateAdd";
CREATE ALIAS IF NOT EXISTS SNK_DATE_DIFF FOR "br.com.meldaria.jape.dao.OracleFunctions.dateDiff";
CREATE ALIAS IF NOT EXISTS MELDARIA.SNK_DATE_DIFF FOR "br.com.meldaria.jape.dao.OracleFunctions.dateDiff";
CREATE ALIAS IF NOT EXISTS TRUNCMONTH FOR "br.com.meldaria.jape.dao.OracleFunctions.truncMonth";
CREATE ALIAS IF NOT EXISTS XMLTYPE FOR "br.com.meldaria.jape.dao.OracleFunctions.xmlType";
CREATE ALIAS IF NOT EXISTS EXTRACTVALUE FOR "br.com.meldaria.jape.dao.OracleFunctions.extractValue";
CREATE ALIAS IF NOT EXISTS SNK_TRUNC FOR "br.com.meldaria.jape.dao.OracleFunctions.truncNumber";
CREATE ALIAS IF NOT EXISTS MELDARIA.SNK_TRUNC FOR "br.com.meldaria.jape.dao.OracleFunctions.truncNumber";
CREATE ALIAS IF NOT EXISTS DBDATE FOR "br.com.meldaria.jape.dao.OracleFunctions.dbDate";
