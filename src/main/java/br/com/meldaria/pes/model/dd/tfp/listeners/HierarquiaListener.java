/*
 * Maintains tree-structured records whose numeric key encodes their place in the tree through a
 * per-entity mask, and enforces the tree rules in the persistence callbacks. Before an insert it
 * validates the key against the mask, stamps user and time, and derives the analytic flag and
 * parent code from the key. It then loads the parent to set the link and a level one deeper, or
 * attaches the record to a negative root code. Before an update it re-checks the analytic flag and
 * type consistency, and before a delete it refuses records that still have children. Several
 * checks apply only to particular entity or table names.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class HierarquiaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -2120382183383825267L;

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {
        try {

            JdbcWrapper jdbc = event.getJdbcWrapper();
            EntityMetaData entity = event.getEntity();
            String mainObject = entity.getMainObject();
            String tabela = entity.getEntityObject(mainObject).getTable();
            DynamicVO vo = (DynamicVO) event.getVo();
            BigDecimal keyValue = getKeyValue(entity, vo);

            if (verificaSePossuiFilhos(tabela, jdbc, keyValue)) {
                // Deletion is blocked while any row points to this key through the table's parent
                // column, so a subtree has to be removed from the leaves upward.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04991", new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro."));
            }

            String entityName = entity.getName();
            // This entity gets an extra check that the component is not referenced by any product
            // before it can be deleted.
            if ("ComponenteManufatura".equals(entityName)) {
                validarExclusaoComponenteManufatura(vo);
            }

        } catch (Exception e) {
            // Every failure in the block, including the registered errors above, is passed to
            // PersistenceException.throwMe, so the caller sees a persistence error.
            PersistenceException.throwMe(e);
        }
    }

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        EntityMetaData entity = event.getEntity();
        String mainObject = entity.getMainObject();
        String tabela = entity.getEntityObject(mainObject).getTable();

        // The parent column name is resolved before the try, so a failure here is not routed
        // through PersistenceException.throwMe like the rest of the method.
        String campoPai = MGEUtils.getNomeCampoPai(tabela, event.getJdbcWrapper());
        String campoGrau = "GRAU";
        BigDecimal codPai = null;

        try {

            DynamicVO vo = (DynamicVO) event.getVo();

            String entityName = entity.getName();
            // The mask comes from the entity and drives three things: validating the code,
            // deriving its parent and setting the analytic flag.
            int[] hierarchyMask = buildHierarchyMask(event);

            BigDecimal hierarchyValue = getHierarchyValue(entity, vo, hierarchyMask);

            // A null key becomes zero in getHierarchyValue, so a missing code and an explicit 0
            // both end here.
            if (hierarchyValue.intValue() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04992", new Exception("O código deve ser informado."));
            }

            MGEUtils.validaCodigo(hierarchyValue, hierarchyMask);

            setProperties(event.getTargetDAO(), vo, event.getJdbcWrapper());

            String campoAnalitico = getNomeCampoAnalitico(tabela, event.getJdbcWrapper());

            // The flag is derived only when the table has an analytic column and the caller left
            // it empty; an explicit value from the caller is kept.
            if (campoAnalitico != null && vo.asString(campoAnalitico) == null) {
                int[] maskedPK = MGEUtils.getMaskedValue(hierarchyMask, hierarchyValue);

                // If the last segment produced by the mask split is nonzero, the code fills the
                // deepest level and the record is marked analytic "S"; otherwise it is marked "N".
                vo.setProperty(campoAnalitico, maskedPK[maskedPK.length - 1] != 0 ? "S" : "N");
            }

            // The parent code is computed from the record's own code through the mask, not read
            // from the record, so any parent value sent by the caller is overwritten below.
            codPai = getParentCode(hierarchyMask, hierarchyValue, event);

            if (codPai != null && codPai.intValue() != 0) {
                DynamicVO voPai = null;

                voPai = getVoPai(codPai, entityName);

                // An analytic parent is rejected, so only synthetic records can have children.
                if ((campoAnalitico != null) && "S".equals(voPai.asString(campoAnalitico))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04993", new Exception("O registro pai não pode ser analítico."));
                }

                vo.setProperty(campoPai, codPai);
                // The level is the parent's GRAU plus one, so a parent at level 2 gives a child at
                // level 3; the parent must have a GRAU value.
                vo.setProperty(campoGrau, voPai.asBigDecimal(campoGrau).add(BigDecimal.ONE));

                if ("OrigemAtendimento".equals(entityName)) {
                    // Only these two entity names get a parent/child type check at insert.
                    verificaIgualdadeTipoPaiTipoFilho(voPai, vo);
                }

                else if ("CategoriaRecurso".equals(entityName)) {
                    validarTipoCategoriaRecurso(vo, event.getJdbcWrapper());
                }

            } else {
                // Coloca como primeiro nivel
                vo.setProperty(campoPai, getCodigoraiz(event.getTargetDAO()));
                // Top-level records point to the negative root code from getCodigoraiz and sit at
                // level 1.
                vo.setProperty(campoGrau, BigDecimal.ONE);
            }

            // On table TGFLST, INFORMACODOBRA = "S" is accepted only on a record whose analytic
            // field is "S".
            if ("TGFLST".equals(tabela) && ("S".equals(vo.asString("INFORMACODOBRA")) && !"S".equals(vo.asString(campoAnalitico)))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04994", new Exception("Registro sintético não pode informar Cód. da Obra."));
            }

            // For entities registered with the personalization helper, a non-supervisor session
            // must be logged in with an account id or carry a partner code in context. A
            // personalization entry is then created from CODIGO and TITULO.
            if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
                try {
                    AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
                    if (authInfo != null && !authInfo.isSUP()) {
                        if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
                            throw new Exception("É necessário logar com meldaria ID");
                        }
                        PersonalizationManagementHelper.createPersonalization(vo.asBigDecimal("CODIGO").toString(), vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription(), TimeUtils.getNow());
                    }
                } catch (Exception e) {
                    // Only the login-requirement exception, recognized by its message text, is
                    // turned into the helper's exception; any other exception raised in this block
                    // is caught here, and the insert continues.
                    if (e.getMessage().contains("meldaria ID")) {
                        PersonalizationManagementHelper.generateException();
                    }
                }
            }

        } catch (Exception e) {
            // As in beforeDelete, every failure in the block is rethrown through
            // PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }
    }

    /**
     * @param mascaraId
     * @param valorPK
     * @return
     * @throws MGEModelException
     */
    protected BigDecimal getParentCode(int[] mascaraId, BigDecimal valorPK, PersistenceEvent event) throws MGEModelException {

        // Protected and overridable; by default the parent is the previous mask level of the key,
        // taken through MGEUtils.getNivelAnterior.
        return MGEUtils.getNivelAnterior(mascaraId, valorPK);
    }

    /**
     * @param entity
     * @param vo
     * @return
     */
    protected BigDecimal getHierarchyValue(EntityMetaData entity, DynamicVO vo, int[] mascaraId) throws Exception {

        // Reads the key value and substitutes zero for null, which beforeInsert then rejects.
        return BigDecimalUtil.getValueOrZero(getKeyValue(entity, vo));
    }

    protected int[] buildHierarchyMask(final PersistenceEvent event) throws MGEModelException {

        EntityMetaData entity = event.getEntity();
        String entityName = entity.getName();
        // Overridable; by default the mask is built from the entity name alone.
        return BuilderHierarqUtil.buildMascaraEntidade(entityName);
    }

    /**
     * Valida a alteração de um registro da hierarquia.
     */
    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityDAO dao = event.getTargetDAO();
        EntityMetaData emd = dao.getEntity();
        String tableName = emd.getEntityObject(emd.getMainObject()).getTable();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        // If the table has no analytic column, all hierarchy checks are skipped and only the
        // personalization step below runs.
        String nomeCampoAnalitico = getNomeCampoAnalitico(tableName, jdbc);

        if (nomeCampoAnalitico != null) {
            ModifingFields mod = event.getModifingFields();

            setProperties(dao, (DynamicVO) event.getVo(), jdbc);

            // Permite que as regras da mascara sejam reavaliadas.
            mod.setReavaliate(true);

            BigDecimal keyValue = getKeyValue(emd, vo);

            // This fires when the analytic field changes and its previous value was not "S", that
            // is, when a record becomes analytic; such a record must have no children.
            if (mod.isModifing(nomeCampoAnalitico) && !"S".equals(mod.getOldValue(nomeCampoAnalitico))) {

                if (verificaSePossuiFilhos(tableName, jdbc, keyValue)) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04995", new PersistenceException("Registro não pode ser analítico, existem registros filhos."));
                }

            }

            // The TGFLST rule is re-checked only when one of its two fields changes, and it uses
            // their new values.
            if ("TGFLST".equals(tableName) && (mod.isModifing("INFORMACODOBRA") || mod.isModifing(nomeCampoAnalitico))) {
                if ("S".equals(vo.asString("INFORMACODOBRA")) && !"S".equals(vo.asString(nomeCampoAnalitico))) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04996", new PersistenceException("Registro sintético não pode informar Cód. da Obra."));
                }
            }

            if ("OrigemAtendimento".equals(emd.getName())) {

                validarTipoRegistroPai(jdbc, mod, tableName, keyValue);

                BigDecimal codPai = vo.asBigDecimal(MGEUtils.getNomeCampoPai(tableName, jdbc));

                // Records attached to the root have no parent to compare with; the two codes are
                // compared by their intValue.
                if (codPai.intValue() != getCodigoraiz(event.getTargetDAO()).intValue()) {
                    verificaIgualdadeTipoPaiTipoFilho(getVoPai(codPai, "OrigemAtendimento"), vo);
                }

            } else if ("CategoriaRecurso".equals(emd.getName())) {
                // For CategoriaRecurso the parent is loaded inside validarTipoCategoriaRecurso,
                // which skips parent codes that are zero or negative.
                validarTipoRegistroPai(jdbc, mod, tableName, keyValue);
                validarTipoCategoriaRecurso(vo, jdbc);
            }

        }
        // This is the same personalization gate as on insert, but it updates the existing entry
        // instead of creating one, and it runs even when the table has no analytic column.
        if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
            try {
                AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
                if (authInfo != null && !authInfo.isSUP()) {
                    if (!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
                        throw new Exception("É necessário logar com meldaria ID");
                    }
                    PersonalizationManagementHelper.updatePersonalization(vo.asBigDecimal("CODIGO").toString(), vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription());
                }
            } catch (Exception e) {
                if (e.getMessage().contains("meldaria ID")) {
                    PersonalizationManagementHelper.generateException();
                }
            }
        }

    }

    /**
     * @param entity
     * @param vo
     * @return
     */
    protected BigDecimal getKeyValue(final EntityMetaData entity, final DynamicVO vo) throws Exception {
        EntityKeyMember member;

        // Only the first key member is used, so the hierarchy logic assumes a single-column
        // numeric key; getVoPai likewise looks up by a one-element key.
        member = (EntityKeyMember) entity.getEntityKey().getMembers().iterator().next();

        String campo = member.getFieldName();

        return vo.asBigDecimal(campo);
    }

    /**
     * @param dao
     * @return
     */
    protected BigDecimal getCodigoraiz(final EntityDAO dao) throws Exception {
        EntityKeyMember member;
        member = (EntityKeyMember) dao.getEntity().getEntityKey().getMembers().iterator().next();

        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(member.getFieldName());
        int size = epd.getColumnMetadata().getColumnSize();
        // The root code is a negative run of nines one digit shorter than the key column, leaving
        // room for the sign: a column size of 5 gives "-" plus four 9s, which is -9999.
        return new BigDecimal("-" + StringUtils.replicate("9", size - 1));
    }

    /**
     * Obtem o nome da coluna que indica se o registro é analítico, "ANALITICO" ou "ANALITICA"
     * 
     * @param tabela
     * @param jdbc
     * @throws Exception
     * @return O nome do atributo, ou null, se não existir. A instancia do TDDCAM deve existir, ou seja, deve ser um campo.
     */
    private String getNomeCampoAnalitico(final String tabela, JdbcWrapper jdbc) throws Exception {

        // Searches the TDDCAM dictionary table, ignoring case, for a column named ANALITICO or
        // ANALITICA on this table, and returns the first match with its stored spelling.
        jdbc.openSession();

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = UPPER(?) AND UPPER(NOMECAMPO) IN('ANALITICO','ANALITICA')");
        pstm.setString(1, tabela);

        ResultSet rset = pstm.executeQuery();

        if (rset.next()) {
            return rset.getString(1);
        }

        return null;
    }

    private DynamicVO getVoPai(final BigDecimal codPai, final String entityName) throws Exception {
        DynamicVO voPai = null;
        try {
            // The parent is found by a one-value key under the given entity name; a
            // FinderException becomes a registered error naming the missing code.
            voPai = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, new Object[] { codPai });
        } catch (FinderException e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04997", new Exception("Registro pai não encontrado: " + codPai));
        }
        return voPai;
    }

    /**
     * @param dao
     * @param vo
     * @param jdbc
     */
    private void setProperties(final EntityDAO dao, final DynamicVO vo, final JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();

        // Each field is stamped only if the entity persists it; CODUSU comes from the session's
        // logged user, which must be present.
        if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("CODUSU")) {
            vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
        }
        if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("DHALTER")) {
            vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        }
    }

    private void verificaIgualdadeTipoPaiTipoFilho(DynamicVO voPai, DynamicVO voFilho) throws Exception {
        // A parent whose TIPO is "B" accepts children of any type; for any other parent, the
        // child's TIPO must equal the parent's.
        if (!("B".equals(voPai.asString("TIPO"))) && (!voFilho.getProperty("TIPO").equals(voPai.getProperty("TIPO")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04998", new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai."));
        }
    }

    /**
     * @param tabela
     * @param jdbc
     * @param keyValue
     * @throws SQLException
     */
    private Boolean verificaSePossuiFilhos(final String tabela, JdbcWrapper jdbc, BigDecimal keyValue) throws Exception {
        Boolean possuiFilhos = false;
        String nomeColunaPai = MGEUtils.getNomeCampoPai(tabela, jdbc);

        jdbc.openSession();

        // The table and parent column names are spliced into the SQL text while the key is bound
        // as a parameter; any returned row means the record has children.
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT 1 FROM ");
        sql.appendSql(tabela);
        sql.appendSql(" WHERE ");
        sql.appendSql(nomeColunaPai);
        sql.appendSql(" = ?");
        sql.addParameter(keyValue);
        ResultSet rset = sql.executeQuery();

        if (rset.next()) {
            possuiFilhos = true;
        }
        return possuiFilhos;
    }

    /**
     * @param jdbc
     * @param modifiedFields
     * @param tableName
     * @param keyValue
     * @throws SQLException
     * @throws PersistenceException
     */
    private void validarTipoRegistroPai(JdbcWrapper jdbc, ModifingFields modifiedFields, String tableName, BigDecimal keyValue) throws Exception, PersistenceException {
        // A type change is refused only when the record already has children, so leaf records can
        // change type freely.
        if (modifiedFields.isModifing("TIPO") && verificaSePossuiFilhos(tableName, jdbc, keyValue)) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04999", new PersistenceException("O Tipo do registro pai não pode ser alterado."));
        }
    }

    private void validarTipoCategoriaRecurso(DynamicVO voFilho, JdbcWrapper jdbc) throws Exception {

        // The parent column name is always resolved for table TPRCRE, whatever table the event
        // concerns.
        BigDecimal codPai = voFilho.asBigDecimal(MGEUtils.getNomeCampoPai("TPRCRE", jdbc));

        // The root code is negative, so records with no real parent are not compared.
        if (codPai.doubleValue() > 0) {
            DynamicVO voPai = null;

            voPai = getVoPai(codPai, "CategoriaRecurso");

            if (!voPai.asString("TIPO").equals(voFilho.asString("TIPO"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05000", new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai."));
            }

        }
    }

    private void validarExclusaoComponenteManufatura(DynamicVO vo) throws Exception {

        // Looks up usages of this component by CODCPM; only the first match is reported, with its
        // product code and description in the error.
        Collection<DynamicVO> componenteManufaturaPAVOList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ComponenteManufaturaPA", "this.CODCPM = ?", new Object[] { vo.asBigDecimal("CODCPM") }));

        if (!componenteManufaturaPAVOList.isEmpty()) {

            DynamicVO componenteManufaturaPAVO = componenteManufaturaPAVOList.iterator().next();
            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { componenteManufaturaPAVO.asBigDecimal("CODPROD") });

            // @formatter:off
            String mensagemErro = "Componente de Manufatura está sendo usado no Produto\n" + produtoVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + ".\n" + "Não pode ser excluído."; // @formatter:on

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05001", new Exception(mensagemErro));
        }

    }

}
