/*
 * Turns SQL text that uses named parameters (":NAME" or ":NAME.SUB") and an optional "@META[name
 * type, ...]" block into a JDBC prepared query. The query's columns and first-row values are
 * exposed through IComplexTypeProvider. With a metadata block, the column list comes from the
 * declarations. Without one, the SQL is wrapped in "SELECT X.* FROM (...) X WHERE 1 = ?".
 * getFields can then bind 0 to read column metadata with no rows, and getValues binds 1 to get
 * real rows. The statement field is shared between both methods and is closed and cleared after
 * each use.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryTypeProvider implements IComplexTypeProvider {
		private Connection con;
		private String sql;
		private List<String> registeredParams;
		private static final Regex regexParamSql = Regex.compile(":\\w+(\\.\\w+)?", 34);
		private static final Regex regexMetaSql = Regex.compile("@META\\[(.+)\\]", 34);
		private int nbrOfColumns;
		private PreparedStatement pstm;
		private List<IField> lstFields;
		private boolean wrapped;

		public QueryTypeProvider(Connection con, String sql) {
			
			this.con = con;
			registeredParams = new ArrayList<String>();
			StringBuffer buf = new StringBuffer(sql);
			// The metadata block is removed before parameters are scanned, so its text never
			// reaches the parameter scan.
			processesFieldsMetadata(buf);
			processParams(buf);
			
			if ((lstFields == null) || lstFields.isEmpty()) {
				StringBuffer buf2 = new StringBuffer();
				buf2.append("SELECT X.* FROM (").append(buf.toString()).append(") X WHERE 1 = ?");
				buf = buf2;
				wrapped = true;
			} else {
				// With declared metadata there is no wrapper and no trailing marker, so getValues
				// binds only the named parameters.
				nbrOfColumns = lstFields.size();
			}
			
			this.sql = buf.toString();
			
			
		}

		/**
		 * Each match records the name without its colon and swaps the match for "?". The matcher
		 * is reset because the buffer has shifted. For example, "A = :CODEMP AND B = :P.X" becomes
		 * "A = ? AND B = ?" with names [CODEMP, P.X]. A repeated name is recorded once per
		 * occurrence and bound that many times.
		 */
		private void processParams(StringBuffer buf) {
			RegexMatcher mVariable = regexParamSql.matcher(buf);
			
			while (mVariable.find()) {
				registeredParams.add(buf.substring(mVariable.start()+1, mVariable.end()));
				buf.replace(mVariable.start(), mVariable.end(), "?");
				mVariable.reset();
			}
			
		}
		
		private void processesFieldsMetadata(StringBuffer sql) {
			RegexMatcher m = regexMetaSql.matcher(sql); 
			if (m.find()) {
				lstFields = new ArrayList<IField>();
				String body = m.group(1);
				String[] vFieldDecl = body.split(",");
				for (String fieldDecl : vFieldDecl){
					String[] f = fieldDecl.split(" ");
					if (f.length != 2) 
						throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00072", new IllegalStateException("Sintax do metadata dentro do sql está fora do padrão."));
					lstFields.add(new QueryField(normalizedType(f[1].trim()), f[0].trim()));
				}
				sql.replace(m.start(0), m.end(0), "");
			}
			
		}


		/**
		 * Resolves the type name by reflection against the java.sql.Types constants, after
		 * upper-casing. For example, "numeric" yields Types.NUMERIC. Any name that is not a
		 * constant there throws.
		 */
		private static int normalizedType(String tipo) {
			try {
				return ((Integer) Types.class.getField(tipo.toUpperCase()).get(null)).intValue();
			} catch (Exception e) {
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00073", new IllegalStateException("QueryField com tipo desconhecido: " + tipo));
			}
		}
		

		private static class QueryField implements IField {
			private int type;
			private String name;

			public QueryField(int type, String name) {
				super();
				this.type = type;
				this.name = name;
			}

			public int getType() {
				return this.type;
			}

			@Override
			public String getName() {
				return this.name;
			}
		}

		/**
		 * Returns the cached list when it exists. The list is null only when there was no metadata
		 * block, which means the SQL is wrapped. In that case every named parameter is bound as a
		 * VARCHAR null and the marker is set to 0, so only the column descriptions come back. This
		 * also sets nbrOfColumns, which getValues needs.
		 */
		@Override
		public List<IField> getFields() {
				try {
					if (lstFields != null) {
						return lstFields;
					}
					
					lstFields = new ArrayList<IField>();
					
					ResultSet rs = null;
					if (pstm == null) {
						pstm = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY);
					}
					
					int i = 1;
					for (; i <= registeredParams.size(); i++)  {
						pstm.setNull(i, Types.VARCHAR);
					}
					
					// "1 = 0": nenhuma linha é retornada, apenas os metadados
					pstm.setInt(i, 0);
					rs = pstm.executeQuery();
					ResultSetMetaData rsMetaData = rs.getMetaData();
					nbrOfColumns = rsMetaData.getColumnCount();
					
					for (i = 1; i <= nbrOfColumns; i++) {
						lstFields.add(new QueryField(rsMetaData.getColumnType(i), rsMetaData.getColumnName(i)));
					}
					
					pstm.close();
					pstm = null;
					rs.close();
					rs = null;
					
					return lstFields;
				} catch (Exception e) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00074", new IllegalStateException(e));
				}
		}

		/**
		 * Parameters are bound by name from the map, and a missing name binds null. Only the first
		 * row is read. If there is no row, the array stays all nulls. A null NUMERIC column
		 * becomes BigDecimal.ZERO. In wrapped mode, calling this before getFields leaves
		 * nbrOfColumns at 0 and returns an empty array.
		 */
		@Override
		public Object[] getValues(Map<String, Object> params) {

				ResultSet rset = null;
				Object[] values;
				try {
					if (pstm == null) {
						pstm = con.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY);
					}

					// Clears bindings left from a previous call before new values are set.
					pstm.clearParameters();
					
					int pi = 1;
					for (String p : registeredParams)  {
						pstm.setObject(pi++, params.get(p));
					}
					
					if (wrapped) {
						pstm.setInt(pi, 1);
					}
					rset = pstm.executeQuery();
					values = new Object[nbrOfColumns];
					int i = 0;
					if (rset.next()) {
						while (i < nbrOfColumns) {
							Object val = rset.getObject(i + 1);
							if (val == null) {
								int typ = rset.getMetaData().getColumnType(i + 1);
								if (typ == Types.NUMERIC) {
									val = BigDecimal.ZERO;
								}
							}
							values[i++] = val;
						}
					}
					
				} catch (Exception e) {
					throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E00075", new IllegalStateException("Erro ao executar Sql:\n" + sql, e));
				} finally {
					try {
						// The statement is closed on every call, so the next call prepares it
						// again.
						pstm.close();
						pstm = null;
						rset.close();
						rset = null;
					} catch(Exception r) {
						System.out.println("Falha ao fechar ResultSet em QueryTypeProvider: " + r.getMessage());
					}
				}
				
				return values;
		}

		public void closeResultSet() {
			con = null;
		}
	}
