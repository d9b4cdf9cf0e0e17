/*
 * Session bean whose public methods each take a ServiceContext, read parameters from the XML
 * request body, query the data layer, and append a result element to the response body. The data
 * is a tree of structure nodes (NoEstrutura / TGFNES, linked by NUNOPAI) and a configured slot
 * count per node and company (VagaPorNoEstrutura.QTDVAGAS). That count is compared with the number
 * of TFPLFU rows whose DTSAIDA is null. Each service opens a JapeSession, plus a JdbcWrapper
 * session when it runs SQL, and closes them in finally; failures are rethrown as
 * MGEModelException. Most methods take the company from the user parameter pess.empresa.contexto
 * rather than from the request. The writing services first call setupContext, and on failure mark
 * the container transaction rollback-only through the stored SessionContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstruturaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The container-supplied SessionContext is the only instance field. Every other value lives in
 * locals, and the facade, JDBC wrapper and finders are passed to the helpers as arguments.
 */
public class OrganogramaSPBean implements SessionBean {

    /**
     * Set by setSessionContext before any business method runs, as EJB requires. Only
     * throwMGEModelExceptionRollingBack reads it, to call setRollbackOnly.
     */
    private SessionContext context;


    /**
     * No resource is held between calls, since every service opens and closes its own sessions, so
     * there is nothing to restore on activation.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {}


    /**
     * Nothing to release on passivation for the same reason: sessions and wrappers are locals of
     * each service call.
     */
    public void ejbPassivate() throws EJBException, RemoteException
    {}


    /**
     * Empty removal callback; the bean keeps no open sessions or handles between calls.
     */
    public void ejbRemove() throws EJBException, RemoteException
    {}


    /**
     * Keeps the container context so that write failures can mark the current transaction for
     * rollback.
     */
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * True when the configured slot count minus the open TFPLFU rows on the node is zero or less.
     * With QTDVAGAS 3 and 3 open rows, 3 - 3 = 0 gives true. A node with no VagaPorNoEstrutura row
     * gets 0 slots, so even with no rows it reports true (0 - 0 = 0).
     */
    private boolean verificaVagasEsgotadas(final BigDecimal nuNo, final BigDecimal codEmp, final EntityFacade dwfEntityFacade, final JdbcWrapper jdbcWrapper) throws Exception {
        // A fresh finder per call; getQtdVagas fills in its two arguments (node, company) before
        // running it.
        final FinderWrapper finderVagas = new FinderWrapper("VagaPorNoEstrutura", "this.NUNO = ? AND this.CODEMP = ?");
        final int qtdVagas = this.getQtdVagas(nuNo, codEmp, finderVagas, dwfEntityFacade);
        final int qtdVagasUtilizadas = this.getQtdVagasUtilizadas(nuNo, codEmp, jdbcWrapper);

        return (qtdVagas - qtdVagasUtilizadas) <= 0;
    }

    /**
     * Checks whether an employee can be placed on a node. The response funcionario element always
     * carries vagasEsgotadas and duplicidadeFuncionario. When the employee already has an open
     * entry in the structure, it also gets DTENTRADA and FUNCAO children.
     */
    public void validarInclusaoFuncionario(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            final Element funcionario = ctx.getRequestBody().getChild("funcionario");
            // Registers error PES_E00001 and throws before any session is opened; the catch below
            // turns it into an MGEModelException.
            if(funcionario == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00001", new IllegalArgumentException("Argumento xml com formato incorreto!"));

            // All four attributes use the required variant, unlike the services further down that
            // read optional attributes and null-check them by hand.
            final BigDecimal nuEst = XMLUtils.getRequiredAttributeAsBigDecimal(funcionario, "NUEST");
            final BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(funcionario, "CODFUNC");
            final BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(funcionario, "CODEMP");
            final BigDecimal nuNo = XMLUtils.getRequiredAttributeAsBigDecimal(funcionario, "NUNO");

            // One JDBC session is opened here and shared by both queries below and by the slot
            // check in verificaVagasEsgotadas.
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            //recuperar codigo empresa do contexto de usuário
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // Throws if the user has no context company, even though the request carries its own
            // CODEMP. The slot check uses this context company, while the duplicate query below
            // uses the request CODEMP.
            final BigDecimal codEmpCtx = this.getEmpresaContexto(authInfo.getUserID().intValue());

            //verifica se já existe algum lançamento para o funcionario na estrutura selecionada e busca a data de entrada, e a chave registro
            StringBuffer sql = new StringBuffer();
            // Finds an open entry (DTSAIDA IS NULL) for this employee and company on any node
            // whose structure is NUEST, by joining the entry's node to TGFNES. Only the first row
            // is ever read.
            sql.append(" SELECT");
            sql.append(" 	LFU.DTENTRADA,");
            sql.append(" 	NES.NUINSTANCIA,");
            sql.append(" 	NES.CHAVEREGISTRO");
            sql.append(" FROM TFPLFU LFU ");
            sql.append(" 	INNER JOIN TGFNES NES ON (LFU.NUNO = NES.NUNO)");
            sql.append(" WHERE  ");
            sql.append(" 	LFU.CODEMP = ? AND");
            sql.append(" 	LFU.CODFUNC = ? AND");
            sql.append(" 	LFU.DTSAIDA IS NULL AND");
            sql.append(" 	NES.NUEST = ?");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
            pstm.setBigDecimal(1, codEmp);
            pstm.setBigDecimal(2, codFunc);
            pstm.setBigDecimal(3, nuEst);

            ResultSet rs = pstm.executeQuery();

            final Element respFuncionario = new Element("funcionario");
            // The slot check runs before, and regardless of, the duplicate result, and it is
            // evaluated for the requested node NUNO.
            respFuncionario.setAttribute("vagasEsgotadas", String.valueOf(this.verificaVagasEsgotadas(nuNo, codEmpCtx, dwfEntityFacade, jdbcWrapper)));

            // A row here means the employee is already open somewhere in this structure.
            if(rs.next()) {
                respFuncionario.setAttribute("duplicidadeFuncionario", "true");

                // The key and, at the binding below, the instance number are read from the first
                // result set before rs is reassigned to the second query. After that reassignment
                // these columns are no longer reachable.
                final BigDecimal chaveRegistro = rs.getBigDecimal(3);
                // Entry date is rendered as day/month/year text, for example 05/03/2020.
                final SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                XMLUtils.addContentElement(respFuncionario, "DTENTRADA", dtFormat.format(rs.getTimestamp(1)));

                //verifica qual o campo e uma descrição no cadastro que está vinculado ao funcionário
                sql = new StringBuffer();
                // Looks up a column flagged APRESENTACAO = 'S' in the table behind the node's
                // instance, together with the instance name. That name and chaveRegistro are then
                // used to load the linked record and read that column as its description.
                sql.append(" SELECT");
                sql.append(" 	CAM.NOMECAMPO,");
                sql.append(" 	INS.NOMEINSTANCIA");
                sql.append(" FROM TDDCAM CAM");
                sql.append(" 	INNER JOIN TDDINS INS ON(CAM.NOMETAB = INS.NOMETAB)");
                sql.append(" WHERE");
                sql.append(" 	CAM.APRESENTACAO = 'S' AND");
                sql.append(" 	INS.NUINSTANCIA = ?");

                pstm = jdbcWrapper.getPreparedStatement(sql.toString());
                pstm.setBigDecimal(1, rs.getBigDecimal(2));
                rs = pstm.executeQuery();
                // Kept when the lookup returns no row or either name is null.
                String descricaoFuncao = "Sem descrição";
                if(rs.next()) {
                    final String nomeCampo = rs.getString(1);
                    final String nomeInstancia = rs.getString(2);
                    if((nomeCampo != null) && (nomeInstancia != null)) {
                        // Loads the record through the instance name with chaveRegistro as its
                        // single primary-key value, and casts the chosen property to String.
                        final DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(nomeInstancia, new Object[] {chaveRegistro});
                        descricaoFuncao = (String) vo.getProperty(nomeCampo);
                    }
                }

                XMLUtils.addContentElement(respFuncionario, "FUNCAO", descricaoFuncao);

            } else {
                // No open entry in this structure, so only the two attributes are returned.
                respFuncionario.setAttribute("duplicidadeFuncionario", "false");
            }

            //adiciona o elemento de resposta
            ctx.getBodyElement().addContent(respFuncionario);
        } catch (Exception e) {
            // Read-only service, so errors are rethrown without marking the transaction for
            // rollback.
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the Jape session; the wrapper is null when failure
            // came before it was obtained.
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the company picker: a first option with CODEMP -1 and a placeholder label, then one
     * option per EmpresaPessoal row. The context company becomes the select attribute only when it
     * is set.
     */
    public void getEmpresasOrganograma(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // An empty condition, so the finder returns every EmpresaPessoal row.
            final FinderWrapper finderWrapper = new FinderWrapper("EmpresaPessoal", "");

            final Collection<DynamicVO> empresas = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
            final Element empresasEl = new Element("empresas");

            final AuthenticationInfo autInfo = (AuthenticationInfo) ctx.getAutentication();
            // Uses the non-throwing overload, so a user without a context company still gets the
            // list, just without a select attribute.
            final BigDecimal codEmpCtx = this.getEmpresaContexto(autInfo.getUserID().intValue(), false);
            if(codEmpCtx != null) {
                empresasEl.setAttribute("select",XMLUtils.getStringOrEmpty(codEmpCtx));
            }

            final Element empresaSelect = new Element("empresa");
            empresaSelect.setAttribute("CODEMP", "-1");
            empresaSelect.addContent("-- Selecione uma Empresa --");
            empresasEl.addContent(empresaSelect);
            for (final DynamicVO vo : empresas) {
                // Each EmpresaPessoal VO exposes its related Empresa, whose CODEMP and
                // NOMEFANTASIA become the option value and text. getStringOrEmpty supplies the
                // fallback for null values.
                final DynamicVO empresa = (DynamicVO) vo.getProperty("Empresa");
                final Element empresaEl = new Element("empresa");
                empresaEl.setAttribute("CODEMP", XMLUtils.getStringOrEmpty(empresa.getProperty("CODEMP")));
                empresaEl.addContent(XMLUtils.getStringOrEmpty(empresa.getProperty("NOMEFANTASIA")));
                empresasEl.addContent(empresaEl);
            }


            ctx.getBodyElement().addContent(empresasEl);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Overload that requires the context company, throwing PES_E00002 when it is missing.
     */
    private BigDecimal getEmpresaContexto(final int userID) throws Exception
    {
        return this.getEmpresaContexto(userID, true);
    }

    /**
     * Reads pess.empresa.contexto for the given user. With isVerifyNull true a missing value
     * registers PES_E00002 and throws; with false the null is returned, as getEmpresasOrganograma
     * needs.
     */
    private BigDecimal getEmpresaContexto(final int userID, final boolean isVerifyNull) throws Exception
    {
        final BigDecimal codEmpCtx = (BigDecimal) MGECoreParameter.getParameter("pess.empresa.contexto", userID);
        if(isVerifyNull && (codEmpCtx == null)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00002", new IllegalArgumentException("Empresa não definida! Deve ser definida na tela de seleção de empresa"));
        return codEmpCtx;
    }

    /**
     * Returns the structure tree for the structure number given as the text of an estrutura
     * element. The company is the context company's CODEMPORG from EmpresaPessoal when set,
     * otherwise the context company itself. With context company 1 and CODEMPORG 5 the tree is
     * built for 5; with CODEMPORG null it is built for 1.
     */
    public void getEstruturaOrganograma(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            //recuperar codigo empresa do contexto de usuário
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            final BigDecimal codEmpCtx = this.getEmpresaContexto(authInfo.getUserID().intValue());

            //verificar se existe código da empresa na tela Informações empresa do modúlo pessoal
            final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal", new Object[]{codEmpCtx});
            final BigDecimal codEmpresaOrganograma = (BigDecimal) empresaVO.getProperty("CODEMPORG");
            final BigDecimal codEmpEstrutura = (codEmpresaOrganograma != null) ? codEmpresaOrganograma : codEmpCtx;

            final Element estrutura = ctx.getRequestBody().getChild("estrutura");
            // The request must contain an estrutura element, and its text must parse to a number
            // (PES_E00004 otherwise).
            if(estrutura == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00003", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <estrutura>1</estrutura>"));
            final BigDecimal nuEst = XMLUtils.getContentAsBigDecimal(estrutura);
            if(nuEst == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00004", new IllegalArgumentException("O número da estrutura de ser informado!"));

            // EstruturaHelper works through this same wrapper, so the JDBC session opened above
            // must still be open when it runs.
            final Element root = EstruturaHelper.getInstance(jdbcWrapper).buildEstrutura(nuEst, codEmpEstrutura);
            ctx.getBodyElement().addContent(root);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {

            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the employee's cargo or department code and description as a node element. TIPO "C"
     * selects the Cargo relation. Any other value, including a missing TIPO, selects Departamento.
     * When the relation is null, the node is returned with no attributes.
     */
    public void getCargoOuDepartamento(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00005", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <node NUNO='' />"));

            final BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(nodeEl, "CODEMP");
            final BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(nodeEl, "CODFUNC");
            final String tipo = XMLUtils.getAttributeAsString(nodeEl, "TIPO");

            // Both halves of the employee key must be present; TIPO is optional.
            if((codEmp == null) || (codFunc == null)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00006", new IllegalArgumentException("Código da empresa e do funcionário devem ser informados"));

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Composite key in the order company, employee.
            final DynamicVO funcionarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[]{codEmp, codFunc});
            final Element node = new Element("node");
            // The constant comes first in equals, so a null TIPO falls into the department branch
            // without an exception.
            if("C".equals(tipo))
            {
                final DynamicVO cargoVO = (DynamicVO) funcionarioVO.getProperty("Cargo");
                if(cargoVO != null) {
                    node.setAttribute("CODIGO", XMLUtils.getStringOrEmpty(cargoVO.getProperty("CODCARGO")));
                    node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(cargoVO.getProperty("DESCRCARGO")));
                }
            }
            else
            {
                final DynamicVO departamentoVO = (DynamicVO) funcionarioVO.getProperty("Departamento");
                if(departamentoVO != null) {
                    node.setAttribute("CODIGO", XMLUtils.getStringOrEmpty(departamentoVO.getProperty("CODDEP")));
                    node.setAttribute("DESCRICAO", XMLUtils.getStringOrEmpty(departamentoVO.getProperty("DESCRDEP")));
                }
            }

            ctx.getBodyElement().addContent(node);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reports slot counts for a node. NUNO 0 asks for a summary over all root nodes of structure
     * NUEST. Any other NUNO gives that node's own configured and available slots, plus the totals
     * over all its descendants.
     */
    public void getVagasPorItem(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00007", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <node NUNO='' />"));

            // Not final because the root branch reuses it as the loop variable for each root node.
            BigDecimal nuNo = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUNO");
            if(nuNo == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00008", new IllegalArgumentException("Informe o número do nó!"));

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            //recuperar codigo empresa do contexto de usuário
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // The request CODEMP is used only to find child nodes (the structure company). Slot
            // counts and open-row counts use the context company.
            final BigDecimal codEmpEstrutura = XMLUtils.getAttributeAsBigDecimal(nodeEl, "CODEMP");
            final BigDecimal codEmpCtx = this.getEmpresaContexto(authInfo.getUserID().intValue());

            if(codEmpCtx == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00009", new IllegalArgumentException("Código da empresa deve ser informado!"));

            //verificar se já tem vaga cadastrada no no informado
            final FinderWrapper finderVagas = new FinderWrapper("VagaPorNoEstrutura", "this.NUNO = ? AND this.CODEMP = ?" );
            final FinderWrapper finderNoPai = new FinderWrapper("NoEstrutura", "this.NUNOPAI = ? AND CODEMP = ?");

            final Element vagaEl = new Element("vaga");
            //CASO seja o nó raiz de uma estrutura
            if(nuNo.intValue() == 0)
            {
                final BigDecimal nuEst = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUEST");
                // Roots are the nodes of the structure for the context company that have no
                // parent.
                final FinderWrapper finderNos = new FinderWrapper("NoEstrutura", "this.NUEST = ? AND this.CODEMP = ? AND this.NUNOPAI IS NULL", new Object[]{nuEst, codEmpCtx});
                final Collection<DynamicVO> nosRoot = dwfEntityFacade.findByDynamicFinderAsVO(finderNos);
                // Running total over all roots; the attributes are overwritten on each pass, so
                // the last pass leaves the grand total. Roots A (2 slots, descendants 3) and B (1
                // slot, none) give 5, then 6. With no roots, no attributes are set at all.
                int qtdTotalVagas = 0;
                for (final DynamicVO vo : nosRoot) {
                    nuNo = (BigDecimal) vo.getProperty("NUNO");
                    final int qtdVagas = this.getQtdVagas(nuNo, codEmpCtx, finderVagas, dwfEntityFacade);
                    qtdTotalVagas += qtdVagas;
                    qtdTotalVagas += this.calcularQtdVagasFilhos(nuNo, codEmpCtx, codEmpEstrutura, finderNoPai, finderVagas, dwfEntityFacade);
                    vagaEl.setAttribute("QTDVAGAS", "");
                    vagaEl.setAttribute("QTDVAGASFILHOS", String.valueOf(qtdTotalVagas));
                    vagaEl.setAttribute("QTDGERAL", String.valueOf(qtdTotalVagas));
                }

            }
            else
            {
                //buscar a quantidade de vagas cadastrada para o nó selecionado
                final int qtdVagas = this.getQtdVagas(nuNo, codEmpCtx, finderVagas, dwfEntityFacade);
                // Configured slots minus open rows on this node alone; this can go negative, for
                // example 2 slots and 3 open rows gives -1.
                final int qtdVagasDisponiveis = qtdVagas - this.getQtdVagasUtilizadas(nuNo, codEmpCtx, jdbcWrapper);
                vagaEl.setAttribute("QTDVAGAS", String.valueOf(qtdVagas));
                vagaEl.setAttribute("QTDVAGASDISPONIVEIS", String.valueOf(qtdVagasDisponiveis));

                //buscar a quantidade de vagas cadastrada para os nós filhos
                final int qtdVagasFilhos = this.calcularQtdVagasFilhos(nuNo, codEmpCtx, codEmpEstrutura, finderNoPai, finderVagas,  dwfEntityFacade);
                // Open rows are counted over all descendants by the recursive SQL helper and
                // subtracted from the descendant total.
                final int qtdVagasDisponiveisFilhos = qtdVagasFilhos - this.getQtdVagasUtilizadasFilhos(nuNo, codEmpCtx, jdbcWrapper);

                vagaEl.setAttribute("QTDVAGASFILHOS", String.valueOf(qtdVagasFilhos));
                vagaEl.setAttribute("QTDVAGASDISPONIVEISFILHOS", String.valueOf(qtdVagasDisponiveisFilhos));
                // The grand total adds configured slots only; available counts are not part of it.
                vagaEl.setAttribute("QTDGERAL", String.valueOf(qtdVagasFilhos + qtdVagas));

            }
            ctx.getBodyElement().addContent(vagaEl);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Counts open TFPLFU rows (DTSAIDA IS NULL) for one node and company. COUNT yields a single
     * row, so the default 0 is only a guard.
     */
    private int getQtdVagasUtilizadas(final BigDecimal nuNo, final BigDecimal codEmp, final JdbcWrapper jdbcWrapper) throws Exception
    {
        final StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" 	COUNT(1)");
        sql.append(" FROM TFPLFU WHERE");
        sql.append(" 	NUNO = ? AND");
        sql.append(" 	CODEMP = ? AND");
        sql.append(" 	DTSAIDA IS NULL");

        final PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
        pstm.setBigDecimal(1, nuNo);
        pstm.setBigDecimal(2, codEmp);
        final ResultSet rs = pstm.executeQuery();
        int qtdVagasUtilizadas = 0;
        if(rs.next()) { qtdVagasUtilizadas = rs.getInt(1); }

        return qtdVagasUtilizadas;
    }

    /**
     * Sums open rows over all descendants of a node. One query per level returns each direct child
     * with its own open-row count. The counts are added, then the method recurses into each child.
     * A childless node returns 0.
     */
    private int getQtdVagasUtilizadasFilhos(final BigDecimal nuNo, final BigDecimal codEmp, final JdbcWrapper jdbcWrapper) throws Exception
    {
        final StringBuffer sql = new StringBuffer();
        sql.append(" SELECT");
        sql.append(" 	NESFILHO.NUNO,");
        sql.append(" 	( SELECT");
        sql.append(" 		COUNT(1)");
        sql.append(" 	  FROM TFPLFU WHERE");
        // The child's count uses the child's own CODEMP. The parent filter below uses the passed
        // company.
        sql.append(" 		NUNO = NESFILHO.NUNO AND");
        sql.append(" 		CODEMP = NESFILHO.CODEMP AND");
        sql.append(" 		DTSAIDA IS NULL");
        sql.append(" 	) AS QTD_VAGAS");
        sql.append(" FROM TGFNES NESPAI");
        sql.append(" 	INNER JOIN TGFNES NESFILHO ON (NESPAI.NUNO = NESFILHO.NUNOPAI)");
        sql.append(" WHERE");
        sql.append(" 	NESPAI.NUNO = ? AND");
        sql.append(" 	NESPAI.CODEMP = ?");
        final PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
        pstm.setBigDecimal(1, nuNo);
        pstm.setBigDecimal(2, codEmp);
        final ResultSet rs = pstm.executeQuery();
        int qtdVagasUtilizadasFilhos = 0;
        // Child numbers are collected first, so this result set is fully read before the recursive
        // calls run their own statements on the same wrapper.
        final Collection<BigDecimal> nosFilhos = new ArrayList<BigDecimal>();
        while(rs.next())  {
            nosFilhos.add(rs.getBigDecimal(1));
            qtdVagasUtilizadasFilhos += rs.getInt(2);
        }
        for (final BigDecimal nuNoFilho : nosFilhos) {
            // The recursion passes the same company as the parent filter. A child belonging to
            // another company is counted itself, but its own descendants are not reached.
            qtdVagasUtilizadasFilhos += this.getQtdVagasUtilizadasFilhos(nuNoFilho, codEmp, jdbcWrapper);
        }

        return qtdVagasUtilizadasFilhos;
    }

    /**
     * Service form that returns the context company as an empresa element with a CODEMP child; it
     * fails with PES_E00002 when the parameter is unset.
     */
    public void getEmpresaContexto(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            final Element empresa = new Element("empresa");
            XMLUtils.addContentElement(empresa, "CODEMP", this.getEmpresaContexto(authInfo.getUserID().intValue()));
            ctx.getBodyElement().addContent(empresa);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Returns QTDVAGAS from the first VagaPorNoEstrutura match for node and company, or 0 when
     * none exists. It overwrites the arguments of the finder it is given.
     */
    private int getQtdVagas(final BigDecimal nuNo, final BigDecimal codEmpCtx, final FinderWrapper finderVagas, final EntityFacade dwfEntityFacade) throws Exception {
        finderVagas.setFinderArguments(new Object[]{nuNo, codEmpCtx});
        final Collection vagas = dwfEntityFacade.findByDynamicFinderAsVO(finderVagas);
        int qtdVagas = 0;
        if(!vagas.isEmpty()) {
            final DynamicVO vagaVO = (DynamicVO) vagas.iterator().next();
            qtdVagas = ((BigDecimal) vagaVO.getProperty("QTDVAGAS")).intValue();
        }
        return qtdVagas;
    }

    /**
     * Depth-first sum of configured slots over all descendants of nuPai, excluding nuPai itself.
     * Children are found under codEmpEstrutura and their slots are read under codEmpCtx. Parent P
     * with children A (2) and B (1), where A has child C (4), gives 2 + 4 + 1 = 7. A leaf gives 0.
     */
    public int calcularQtdVagasFilhos(final BigDecimal nuPai, final BigDecimal codEmpCtx, final BigDecimal codEmpEstrutura, final FinderWrapper finderNo, final FinderWrapper finderVagas, final EntityFacade dwfEntityFacade) throws Exception {
        finderNo.setFinderArguments(new Object[]{nuPai, codEmpEstrutura});

        // The child list is fetched before the loop, so recursive calls that reset finderNo's
        // arguments do not disturb this iteration.
        final Collection<DynamicVO> filhos = dwfEntityFacade.findByDynamicFinderAsVO(finderNo);
        int qtdFilhos = 0;
        for (final DynamicVO vo : filhos) {
            final BigDecimal nuNo = (BigDecimal) vo.getProperty("NUNO");
            final int qtdVagas = this.getQtdVagas(nuNo, codEmpCtx, finderVagas,dwfEntityFacade);
            qtdFilhos += qtdVagas;
            qtdFilhos += this.calcularQtdVagasFilhos(nuNo, codEmpCtx, codEmpEstrutura, finderNo, finderVagas, dwfEntityFacade);
        }
        return qtdFilhos;
    }

    /**
     * Lists the instances (cadastros) that may be added as children at the next level of a
     * structure. NIVEL 0 forces the parent instance to zero, and any NUINSTANCIA sent is ignored.
     */
    public void getCadastrosDisponiveis(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00010", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <node NUEST='1' NIVEL='0'/>"));

            final BigDecimal nuEst = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUEST");
            final BigDecimal nivel = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NIVEL");
            BigDecimal nuInstanciaPai = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUINSTANCIA");
            if((nuEst == null) || (nivel == null)) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00011", new IllegalArgumentException("Os parametros NUEST e NIVEL são obrigatórios!"));
            // At the top level the parent instance plays no part, since the SQL skips the parent
            // check when the next level is 1.
            if(nivel.intValue() == 0) nuInstanciaPai = BigDecimalUtil.ZERO_VALUE;

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            final StringBuffer buf = new StringBuffer();
            buf.append("SELECT DNE.MULTIPOCOR, DNE.SEQUENCIA ,DNE.NUINSTANCIA ,INS.DESCRINSTANCIA ,INS.NOMEINSTANCIA ");
            buf.append(" FROM TGFDNE DNE INNER JOIN TDDINS INS ON(DNE.NUINSTANCIA = INS.NUINSTANCIA)");
            buf.append(" WHERE DNE.NUEST = ? AND ( ");
            // An instance qualifies when the next level lies within its NIVELINICIAL..NIVELFINAL
            // range, or when its range is 0..0. It also needs the next level to be 1, or a TGFRNE
            // row linking the given parent instance to it.
            buf.append(" ((? >= DNE.NIVELINICIAL AND  ? <= DNE.NIVELFINAL) OR");
            buf.append(" (DNE.NIVELINICIAL = 0 AND DNE.NIVELFINAL = 0)) AND (");
            buf.append(" ? = 1 OR EXISTS(");
            buf.append(" SELECT 1 FROM TGFRNE RNE WHERE");
            buf.append(" RNE.NUEST = DNE.NUEST AND");
            buf.append(" RNE.NUINSTANCIAPAI = ? AND");
            buf.append(" RNE.NUINSTANCIAFILHA = DNE.NUINSTANCIA )))");

            final PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, nuEst);

            // The level is truncated before adding one. NIVEL 0 gives 1, which passes the "? = 1"
            // test with no parent link; NIVEL 2 gives 3, which needs a TGFRNE row for the given
            // NUINSTANCIA.
            final BigDecimal proximoNivel = new BigDecimal(nivel.intValue() + 1);
            // The same next level fills both range bounds and the top-level test.
            ps.setBigDecimal(2, proximoNivel);
            ps.setBigDecimal(3, proximoNivel);
            ps.setBigDecimal(4, proximoNivel);
            ps.setBigDecimal(5, nuInstanciaPai);

            final ResultSet rs = ps.executeQuery();
            final Element cadastros = new Element("cadastros");
            while(rs.next()) {
                final Element cadastro = new Element("cadastro");
                XMLUtils.addContentElement(cadastro, "NUINSTANCIA", rs.getString("NUINSTANCIA"));
                XMLUtils.addContentElement(cadastro, "DESCRINSTANCIA", rs.getString("DESCRINSTANCIA"));
                XMLUtils.addContentElement(cadastro, "NOMEINSTANCIA", rs.getString("NOMEINSTANCIA"));
                XMLUtils.addContentElement(cadastro, "MULTIPOCOR", rs.getString("MULTIPOCOR"));
                // Every returned cadastro carries the same next level, so the caller knows which
                // NIVEL to send when saving.
                XMLUtils.addContentElement(cadastro, "PROXIMONIVEL", proximoNivel.toString());

                cadastros.addContent(cadastro);
            }
            ctx.getBodyElement().addContent(cadastros);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates a structure node and returns it built as a tree node. The session context is
     * populated first. When MULTIPOCOR is "N" in any case, creation is refused if the same
     * instance and key already appear in this structure for the company. Any other value, or none,
     * skips that check. Failures roll the transaction back.
     */
    public void saveNode(final ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            this.setupContext(ctx);
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00012", new IllegalArgumentException("Argumento xml com formato incorreto!"));

            final BigDecimal nuEst = XMLUtils.getRequiredAttributeAsBigDecimal(nodeEl, "NUEST");
            final BigDecimal nivel = XMLUtils.getRequiredAttributeAsBigDecimal(nodeEl, "NIVEL");
            final BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(nodeEl, "CODEMP");
            final BigDecimal nuInstancia = XMLUtils.getRequiredAttributeAsBigDecimal(nodeEl, "NUINSTANCIA");
            final BigDecimal chaveRegistro = XMLUtils.getRequiredAttributeAsBigDecimal(nodeEl, "CHAVEREGISTRO");
            // The parent is optional; a null NUNOPAI makes a root node, which is what the root
            // query in getVagasPorItem selects.
            final BigDecimal nuNoPai = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUNOPAI");

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            //verifica se já existe um nó com o mesmo chave registro para a mesma instancia nesta estrutura
            if("N".equalsIgnoreCase(XMLUtils.getAttributeAsString(nodeEl, "MULTIPOCOR")))
            {
                final StringBuffer sql = new StringBuffer();
                sql.append(" SELECT");
                sql.append(" 	CES.DESCRROOT");
                sql.append(" FROM TGFNES NES");
                sql.append(" 	INNER JOIN TGFCES CES ON (NES.NUEST = CES.NUEST)");
                sql.append(" WHERE");
                sql.append("	NES.NUEST = ? AND");
                sql.append(" 	NES.CODEMP = ? AND");
                sql.append("	NES.NUINSTANCIA = ? AND");
                sql.append("	NES.CHAVEREGISTRO = ?");

                final PreparedStatement pstm = jdbcWrapper.getPreparedStatement(sql.toString());
                pstm.setBigDecimal(1, nuEst);
                pstm.setBigDecimal(2, codEmp);
                pstm.setBigDecimal(3, nuInstancia);
                pstm.setBigDecimal(4, chaveRegistro);
                final ResultSet rs = pstm.executeQuery();
                if(rs.next()) {
                    // The message names DESCRROOT of the first matching structure, and the
                    // rollback path below handles the throw.
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00013", new IllegalStateException("Este registro já existe na estrutura '"+ rs.getString(1) +"'"));
                }
            }

            // Starts from the entity's default VO, so fields not set here keep their entity
            // defaults.
            final DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NoEstrutura");
            vo.setProperty("NUEST", nuEst);
            vo.setProperty("NIVEL", nivel);
            vo.setProperty("NUNOPAI", nuNoPai);
            vo.setProperty("CODEMP", codEmp);
            vo.setProperty("NUINSTANCIA", nuInstancia);
            vo.setProperty("CHAVEREGISTRO", chaveRegistro);
            dwfEntityFacade.createEntity("NoEstrutura", (EntityVO) vo);

            final EstruturaHelper.EstruturaNo estruturaNo = new EstruturaHelper.EstruturaNo();
            // The new node number is read back from the same VO after createEntity, not from the
            // request.
            estruturaNo.setNuNo((BigDecimal) vo.getProperty("NUNO"));
            estruturaNo.setChaveRegistro(chaveRegistro);
            estruturaNo.setCodEmp(codEmp);
            estruturaNo.setNivel(nivel);
            estruturaNo.setNuEst(nuEst);
            estruturaNo.setNuInstancia(nuInstancia);
            estruturaNo.setNuNoPai(nuNoPai);
            // Builds the response element for the saved node through the shared wrapper, with the
            // structure and company from the request.
            final Element node = EstruturaHelper.getInstance(jdbcWrapper).buildNode(estruturaNo, nuEst, codEmp);
            ctx.getBodyElement().addContent(node);
        } catch (Exception e) {
            // Marks the transaction rollback-only, so the created entity is discarded on any later
            // failure.
            this.throwMGEModelExceptionRollingBack(e);
        } finally {
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates or updates VagaPorNoEstrutura for the pair (NUNO, context company) with the
     * requested QTDVAGAS. It then answers with the refreshed counts by calling getVagasPorItem on
     * the same request, so that request's CODEMP and NUEST attributes also matter.
     */
    public void saveVagasPorItem(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            hnd = JapeSession.open();
            this.setupContext(ctx);
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00014", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <node NUNO='' QTDVAGAS='' CODEMP='' />"));
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            final BigDecimal nuNo = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUNO");
            final BigDecimal qtdVagas = XMLUtils.getAttributeAsBigDecimal(nodeEl, "QTDVAGAS");
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            final BigDecimal codEmp = this.getEmpresaContexto(authInfo.getUserID().intValue());

            if(nuNo == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00015", new IllegalArgumentException("Informe o número do nó"));
            if(qtdVagas == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00016", new IllegalArgumentException("Informe a quantidade de vagas!"));
            if(codEmp == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00017", new IllegalArgumentException("Código da empresa deve ser informado"));

            DynamicVO vagaVO = null;
            // A FinderException from the primary-key lookup is taken to mean no row exists yet,
            // and the row is created instead.
            try
            {
                //tenta recuperar a entidade VagaPorNoEstrutura referente ao nuNo
                final PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("VagaPorNoEstrutura", new Object[]{nuNo, codEmp});
                vagaVO = (DynamicVO) entity.getValueObject();
                vagaVO.setProperty("QTDVAGAS", qtdVagas);
                vagaVO.setProperty("CODEMP", codEmp);
                // Writes the modified VO back to the found entity.
                entity.setValueObject((EntityVO) vagaVO); //atualiza a entidade
            }
            catch (final FinderException e)
            {
                //entidade nao encontrada. cria a entidade
                vagaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VagaPorNoEstrutura");
                vagaVO.setProperty("NUNO", nuNo);
                vagaVO.setProperty("QTDVAGAS", qtdVagas);
                vagaVO.setProperty("CODEMP", codEmp);
                dwfEntityFacade.createEntity("VagaPorNoEstrutura", (EntityVO) vagaVO);
            }
            // The nested call opens its own sessions. Any MGEModelException it throws reaches the
            // catch below, which rolls back the slot change as well.
            this.getVagasPorItem(ctx);
        } catch (Exception e) {
            this.throwMGEModelExceptionRollingBack(e);
        } finally {
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes one NoEstrutura by its single key NUNO, taken from the request. No checks on
     * children, slots or open rows are made here.
     */
    public void excluirNode(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try
        {
            hnd = JapeSession.open();
            this.setupContext(ctx);
            final Element nodeEl = ctx.getRequestBody().getChild("node");
            if(nodeEl == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00018", new IllegalArgumentException("Argumento xml com formato incorreto! deve ser <node NUNO='' />"));

            final BigDecimal nuNo = XMLUtils.getAttributeAsBigDecimal(nodeEl, "NUNO");
            if(nuNo == null) throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00019", new IllegalArgumentException("Informe o número do nó a ser excluido!"));

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            dwfEntityFacade.removeEntity("NoEstrutura", new Object[]{nuNo});
        } catch (Exception e) {
            // A failed removal marks the transaction rollback-only before rethrowing.
            this.throwMGEModelExceptionRollingBack(e);
        } finally {
            if(jdbcWrapper != null) jdbcWrapper.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Shared failure path of the three writing services. It marks the container transaction
     * rollback-only, then rethrows as MGEModelException; the read services call throwMe directly.
     */
    protected void throwMGEModelExceptionRollingBack(final Throwable e) throws MGEModelException {
        this.context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Loads the logged user by ID and stores in JapeSessionContext the user ID, the user's
     * company, the current timestamp, today's date, the user VO, the auth info and the model
     * session. Callers run it right after opening the JapeSession and before any entity write.
     */
    private void setupContext(final ServiceContext ctx) throws Exception  {
        // registra na sessão os dados do usuário logado
        final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
        final UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {authInfo.getUserID()})).wrapInterface(UsuarioVO.class);
        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
        JapeSessionContext.putProperty("usuarioVO", usuVO);
        JapeSessionContext.putProperty("authInfo", authInfo);
        JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()) );
    }
}
