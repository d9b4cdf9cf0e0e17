/*
 * Keeps employee allocations (LotacaoFuncionario) consistent on insert and update. Each hook opens
 * one JDBC session, which its helper queries share, and closes it in finally even when a check
 * throws. On insert, validarPeriodo runs first: it closes the employee's open allocation in the
 * same structure. Then, on both insert and update, atualizarFuncionario copies the node's key into
 * the Funcionario record, the dates are checked, and the logged user and alteration time are
 * stamped on the record.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class LotacaoFuncionarioListener extends PersistenceEventAdapter {
	/**
	 * These are the TGFCES.TIPVISUAL values that atualizarFuncionario compares to decide whether
	 * the node's key becomes the employee's department (DT) or cargo (CG).
	 */
	private static final String ESTRUTURA_DEPARTAMENTO = "DT";
	private static final String ESTRUTURA_CARGO = "CG";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO vo = (DynamicVO) event.getVo();
			validarPeriodo(vo, entityFacade, jdbcWrapper);
			atualizarFuncionario(vo, entityFacade, jdbcWrapper);
			validarDataSaida(vo, jdbcWrapper);
			setDefaultPropert(vo);
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO vo = (DynamicVO) event.getVo();
			atualizarFuncionario(vo, entityFacade, jdbcWrapper);
			validarDataSaida(vo, jdbcWrapper);
			setDefaultPropert(vo);
			// Asks the framework to re-evaluate the modified fields, so that the CODUSU and
			// DHALTER values set on the VO above are taken into account.
			event.getModifingFields().setReavaliate(true);

		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	private void validarDataSaida(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
		Timestamp dtEntrada = (Timestamp) vo.getProperty("DTENTRADA");
		Timestamp dtSaida = (Timestamp) vo.getProperty("DTSAIDA");

		// Equal dates pass, and a missing date skips the check; only an entry strictly after the
		// exit fails. For example, entry 10/05 with exit 09/05 throws.
		if ((dtEntrada != null) && (dtSaida != null) && (dtEntrada.after(dtSaida))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04827", new IllegalStateException("Impossível desvincular funcionário, pois a sua data de saída está menor que a data de entrada!"));
		}
	}

	private void setDefaultPropert(DynamicVO vo) {
		// The logged user comes from the session context. Without it the record cannot be stamped,
		// so the save fails.
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuLog == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04828", new IllegalArgumentException("Usuário logado não definido!"));
		}
		vo.setProperty("CODUSU", codUsuLog);
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

	private void atualizarFuncionario(DynamicVO vo, EntityFacade entityFacade, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);

		StringBuffer sql = new StringBuffer();

		// Reads the structure node given by NUNO: its record key and the view type of its
		// structure.
		sql.append(" SELECT");
		sql.append(" 	NES.CHAVEREGISTRO,");
		sql.append(" 	CES.TIPVISUAL");
		sql.append(" FROM TGFNES NES");
		sql.append(" 	INNER JOIN TGFCES CES ON (NES.NUEST = CES.NUEST)");
		sql.append(" WHERE");
		sql.append(" 	NES.NUNO = ?");

		nativeSql.addParameter(vo.getProperty("NUNO"));
		ResultSet rs = nativeSql.executeQuery(sql.toString());

		// When NUNO matches no node, nothing changes. Otherwise the employee is found by its
		// primary key (CODEMP, CODFUNC).
		if (rs.next()) {
			BigDecimal chaveRegistro = rs.getBigDecimal(1);
			String tipoVisualizacao = rs.getString(2);

			PersistentLocalEntity funcionarioEntity = entityFacade.findEntityByPrimaryKey("Funcionario", new Object[] { vo.getProperty("CODEMP"), vo.getProperty("CODFUNC") });
			DynamicVO funcionarioVO = (DynamicVO) funcionarioEntity.getValueObject();

			// A view type other than CG or DT still writes the employee's value object back,
			// unchanged.
			if (ESTRUTURA_CARGO.equals(tipoVisualizacao)) {
				funcionarioVO.setProperty("CODCARGO", chaveRegistro);
			} else if (ESTRUTURA_DEPARTAMENTO.equals(tipoVisualizacao)) {
				funcionarioVO.setProperty("CODDEP", chaveRegistro);
			}

			funcionarioEntity.setValueObject((EntityVO) funcionarioVO);
		}
	}

	private void validarPeriodo(DynamicVO novoLotacaoFuncionario, EntityFacade entityFacade, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);

		nativeSql.addParameter(novoLotacaoFuncionario.getProperty("NUNO"));
		// Resolves the structure (NUEST) to which the new allocation's node belongs.
		ResultSet rs = nativeSql.executeQuery("SELECT NUEST FROM TGFNES WHERE NUNO = ?");

		if (rs.next()) {
			BigDecimal nuEst = rs.getBigDecimal(1);

			// Finds the employee's allocation that is still open (no DTSAIDA) in any node of that
			// same structure.
			FinderWrapper finder = new FinderWrapper("LotacaoFuncionario", "this.CODEMP = ? and this.CODFUNC = ? and this.DTSAIDA IS NULL and NoEstrutura->NUEST = ?",
					new Object[] { novoLotacaoFuncionario.getProperty("CODEMP"), novoLotacaoFuncionario.getProperty("CODFUNC"), nuEst });
			Collection lotacaoFuncionariosEntity = entityFacade.findByDynamicFinder(finder);
			if (!lotacaoFuncionariosEntity.isEmpty()) {
				// Only the first match is closed, and its exit date is the new record's entry
				// date. For example, a new allocation entering on 01/03 ends the open one on
				// 01/03.
				PersistentLocalEntity lotacaoFuncionarioEntity = (PersistentLocalEntity) lotacaoFuncionariosEntity.iterator().next();
				DynamicVO lotacaoFuncionarioVO = (DynamicVO) lotacaoFuncionarioEntity.getValueObject();

				Timestamp dtSaida = (Timestamp) novoLotacaoFuncionario.getProperty("DTENTRADA");
				lotacaoFuncionarioVO.setProperty("DTSAIDA", dtSaida);

				lotacaoFuncionarioEntity.setValueObject((EntityVO) lotacaoFuncionarioVO);
			}
		}
	}
}
