/*
 * Adds a computed QTDCURRICULO to each loaded job record: the count of TFCCAR rows with the
 * record's CODCARGO. The constructor registers that column as standalone. beforeLoadRecord then
 * opens a session, runs the count and sets the value on the VO.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class CargosSelecionadosCRUDListener extends CRUDServiceListenerAdapter {
  public CargosSelecionadosCRUDListener() {
    this.standAloneColumns = new ArrayList<>();
    this.standAloneColumns.add("QTDCURRICULO");
  }
  
  public void beforeLoadRecord(DynamicVO cargoVO) throws Exception {
	  JapeSession.SessionHandle hnd = null;
	  JdbcWrapper jdbc = null;
	  try {
		  hnd = JapeSession.open();
		  EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		  jdbc = dwfFacade.getJdbcWrapper();
		  // Enabled before setProperty, because QTDCURRICULO is set on the VO below.
		  cargoVO.setAceptTransientProperties(true);
		  Collection<Object> params = new ArrayList<>();
		  params.add(cargoVO.asBigDecimal("CODCARGO"));
		  NativeSql natSql = new NativeSql(jdbc);
		  // COUNT returns exactly one row, so a job with no TFCCAR rows reads 0 and keeps the ZERO
		  // default.
		  ResultSet rs = natSql.executeQuery("SELECT COUNT(1) FROM TFCCAR WHERE CODCARGO = ?", params);
		  BigDecimal qtdCurriculo = BigDecimal.ZERO;
		  if (rs.next() && rs.getInt(1) > 0)
			  qtdCurriculo = rs.getBigDecimal(1);
		  cargoVO.setProperty("QTDCURRICULO", qtdCurriculo);
	  } catch (Exception e) {
		  // throwMe rethrows the failure, so the record load is aborted instead of continuing
		  // without the count.
		  MGEModelException.throwMe(e);
		  return;
	  } finally {
		  // The session and the connection are closed whether the count succeeded or failed.
		  JapeSession.close(hnd);
		  JdbcWrapper.closeSession(jdbc);
		  } 
  }
}
