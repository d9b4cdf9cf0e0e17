/*
 * Builds a landscape A4 "médias" report for one employee with PDFBox and returns it as bytes.
 * Callers first load header fields, event records and incorporation amounts through the three
 * setters, then call getPDF. getPDF sorts the records and reads an optional company logo path from
 * the database. It then walks the records one TIPOMEDIA group at a time: for each group it draws a
 * header with makeHeader, a fixed number of event blocks per page with printEvent, a summary of
 * base salary, incorporations and averages, and a page-number footer with makeFooter. The setters
 * fill instance collections that getPDF reads, and the drawing methods share the number formats
 * built in the constructor.
 */
package br.com.meldaria.pes.model.folha.pdf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.SemEventosParaRelatorioException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang.ArrayUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

/**
 * Report provider whose state builds up across setter calls; the shown code never clears the
 * collections, so calling a setter again adds to what is already held instead of replacing it.
 */
public class RelatorioMediasPDF implements IFolhaPDFProvider {

    /**
     * Header values keyed by column name. SALBASE and HORASSEM are read as BigDecimal, TIPSAL as
     * String and DTADM as a java.sql.Timestamp; the employee, CTPS and company-name fields are
     * printed as plain objects.
     */
    private Map<String, Object> headerInfo = new HashMap<String, Object>(20);
    /**
     * Event records to print. Each map needs TIPOMEDIA, DESCREVENTO and ORIGEM set for sorting and
     * headers, MEDIA as a Double and MESPARTICIPA as a comma list, plus the per-month MESANOnn,
     * VLRnn and INDnn entries.
     */
    private Collection<Map<String, Object>> pdfData = new ArrayList<Map<String, Object>>(100);
    /**
     * Amounts added to the base salary; each VLREVENTO must be a Float because getPDF unboxes it
     * with a float cast.
     */
    private Collection<Map<String, Object>> incorporacoes = new ArrayList<Map<String, Object>>(10);
    /**
     * sdf prints the issue timestamp in the header, and sdf2 prints the admission date.
     */
    private java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("dd/MM/yyyy");
    
    Locale locale = new Locale("pt", "BR");
    java.text.DecimalFormatSymbols symbols = new java.text.DecimalFormatSymbols(locale);

    /**
     * Three-letter month abbreviations, index 0 for January; month labels in MESANOnn are matched
     * against this array to find their calendar month.
     */
    private final String[] mesesReferencia = {"JAN","FEV","MAR","ABR","MAI","JUN","JUL","AGO","SET","OUT","NOV","DEZ"};

	// creating format object with desired pattern
    private DecimalFormat dft;
    /**
     * dft prints three decimals for monthly values and indices, and dft2 prints two decimals for
     * money and totals.
     */
    private DecimalFormat dft2;
    /**
     * The symbols are adjusted before the formats are built, so both formats use a comma for
     * decimals and a dot for grouping; with dft2, 1234.5 prints as "1.234,50".
     */
    public RelatorioMediasPDF() {
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator('.');
		dft = new java.text.DecimalFormat("###,##0.000", symbols);
		dft2 = new java.text.DecimalFormat("###,##0.00", symbols);
	}

    /**
     * Copies entries into the held map, so keys from an earlier call stay and a repeated key takes
     * the latest value.
     */
    public void setHeaderInfo(Map<String, Object> headerInfo) throws Exception {
        for (Map.Entry<String, Object> e : headerInfo.entrySet()) {
            this.headerInfo.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Appends rather than replaces; passing the same collection twice prints every event twice.
     */
    public void setPDFData(Collection<Map<String, Object>> pdfData) throws Exception {
        this.pdfData.addAll(pdfData);
    }

    public void setIncorporacoes(Collection<Map<String, Object>> incorporacoes) throws Exception {
        this.incorporacoes.addAll(incorporacoes);
    }

    /**
     * The document is built in memory, and the returned array holds the whole PDF saved to a
     * ByteArrayOutputStream.
     */
    public byte[] getPDF(String autor, String titulo) throws Exception {
        // With no events nothing is drawn: the error is registered under its code, and the
        // exception returned by the registry is thrown.
        if (pdfData.size() == 0)
            throw (SemEventosParaRelatorioException) SKError.registry(TSLevel.ERROR, "PES_E00811", new SemEventosParaRelatorioException("Não foram encontrados eventos para o relatório de médias"));

        PDDocument document = new PDDocument();
        PDDocumentInformation docInfo = document.getDocumentInformation();
        docInfo.setAuthor(autor);
        docInfo.setTitle(titulo);
        docInfo.setCreationDate(new GregorianCalendar());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PDPage page = null;
		Map<String, Object> currentRecord = null;

		// ordena os registros
		ArrayList<Map<String, Object>> records = new ArrayList<Map<String, Object>>(pdfData.size());
		// Sorting works on a copy, so pdfData keeps its order; the summary later scans pdfData
		// again.
		records.addAll(pdfData);
		
		// Equal TIPOMEDIA values end up next to each other, and the grouping loop below depends on
		// that because it starts a new group whenever the type changes. Within a type, records are
		// ordered by description. Both fields must be non-null or toString fails.
		Collections.sort(records, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int media = (o1.get("TIPOMEDIA").toString())
                        .compareTo((o2.get("TIPOMEDIA").toString()));
                int nome = (o1.get("DESCREVENTO").toString())
                        .compareTo((o2.get("DESCREVENTO").toString()));

				// Primeiro ordena os tipos e depois pela descricao
				if (media != 0) {
					return media;
				}
				return nome;
            }
        });
		
		PDPageContentStream contentStream = null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queImagem = null;
		ResultSet rs = null;
		EntityFacade dwfFacade = null;
		boolean hasLogo = false;
		BufferedImage logoEmp = null;
		int height = 0, width = 0;
		// The logo lookup opens its own session and connection and releases them in the finally
		// block on every path, so the drawing below holds no database resources.
		try {

			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			queImagem = new NativeSql(jdbc);

			// LOGOFOLHA holds a file path, and only the first matching row is read.
			queImagem.appendSql("SELECT LOGOFOLHA FROM TFPEMP WHERE CODEMP = :CODEMP AND LOGOFOLHA IS NOT NULL");
			queImagem.setNamedParameter("CODEMP", headerInfo.get("CODEMP"));
			rs = queImagem.executeQuery();
			if (rs.next()) {
				// ImageIO.read returns null when no reader accepts the file, so hasLogo stays
				// false in that case too, not only when reading throws.
				logoEmp = ImageIO.read(new File(rs.getString("LOGOFOLHA")));
				hasLogo = logoEmp != null;
			}
		} catch (IOException ioe) {
			hasLogo = false;
		} catch (Exception e) {
            e.printStackTrace();
			document.close();
			throw e;
		} finally {

			// Resources are released in reverse order of opening: result set, statement,
			// connection session, then the outer session.
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (queImagem != null) {
				NativeSql.releaseResources(queImagem);
				queImagem = null;
			}

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}

			JapeSession.close(hnd);
			dwfFacade = null;
		}
		// fim logo
        PDRectangle rect = new PDRectangle(PDPage.PAGE_SIZE_A4.getHeight(), PDPage.PAGE_SIZE_A4.getWidth());
        int ctrlRecords = 0;
        
        ArrayList<Map<String, Object>> subRecords = new ArrayList<Map<String, Object>>(records.size());            
        // The first group starts with the first sorted record; records.get(0) cannot fail because
        // empty data was rejected at the start.
        subRecords.add(records.get(0));
        
        // This is the header amount for "Remuneração p/ cálculo de Médias". When TIPSAL is "5",
        // the base is multiplied by HORASSEM and by 5 and rounded to cents: 20.00 with 44 hours
        // gives 20.00 × 44 × 5 = 4400.00. HORASSEM must then be present, and a null SALBASE leaves
        // the total at 0.0.
        BigDecimal totalSalBasBD = (BigDecimal)headerInfo.get("SALBASE");
        double totalSalbas = 0.0;
        if(totalSalBasBD != null) {  
        	if("5".equals((String) headerInfo.get("TIPSAL"))) {
        		totalSalBasBD = totalSalBasBD.multiply((BigDecimal)headerInfo.get("HORASSEM")).multiply(BigDecimal.valueOf(5)).setScale(2, RoundingMode.HALF_EVEN);
        	}
        	totalSalbas = totalSalBasBD.doubleValue();
        }
        
        // Incorporation amounts are added to the header total.
        for (Map<String, Object> i : incorporacoes) {
        	totalSalbas += (float)i.get("VLREVENTO");
        }
        int currentPage = 1;
        // ctrlRecords looks one record ahead of the current group and runs up to records.size(),
        // so the last group is printed when the index reaches the end.
        for(ctrlRecords = 1; ctrlRecords <= records.size() || (ctrlRecords == 1 && records.size() == 1); ctrlRecords++) {
            // A following record of the same TIPOMEDIA joins the group; a different type, or the
            // end of the list, prints the group collected so far.
            if((ctrlRecords < records.size() && subRecords.get(0).get("TIPOMEDIA").equals(records.get(ctrlRecords).get("TIPOMEDIA")))){
            	subRecords.add(records.get(ctrlRecords));                    
            } else {
            	// Counts the 103-point event blocks that fit between the 118-point header and the
            	// footer: on this page (595.27 − 126) / 103 floors to 4. qtdPages is the number of
            	// event pages, so 9 events give ceil(9 / 4) = 3.
            	int evtsPage = (int) Math.floor((rect.getUpperRightY() - 6 - 120) / 103f);//6 + 6px de altura do próprio footer                             
                int qtdPages = (int) Math.ceil((float)subRecords.size() / evtsPage);
                int pagesCountdown = qtdPages;
                int currentRecordIndex = 0, currentResumeIndex = 0;
                // Each pass of this loop opens a page with its own content stream and closes it
                // with a footer before the next pass.
                boolean finalizou = false;
                while (!finalizou) {
                    page = new PDPage(rect);
                    document.addPage(page);
                    contentStream = new PDPageContentStream(document, page);                
                    try {
                        // Each new page of a group repeats the header using the group's first
                        // record, so ORIGEM and TIPOMEDIA must be set on it.
                        makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(), totalSalbas, hasLogo, logoEmp, height, width);
                        int i = 0;
                        float iniHeight = 0;
                        for(i = 0; i < evtsPage && currentRecordIndex < subRecords.size(); i++) {                               
                            // Event blocks stack downward from the header rule, 118 points below
                            // the top, at 103-point steps. currentRecordIndex carries across
                            // pages, so the next page continues where this one stopped.
                            iniHeight = rect.getUpperRightY() - 118 - (103 * i);
                            currentRecord = subRecords.get(currentRecordIndex++);
                            printEvent(contentStream, rect, currentRecord , iniHeight, currentRecord.get("TIPOMEDIA").toString());
                        }
                        // When the last event exactly fills the page, the page is closed without
                        // counting down pagesCountdown, and the next pass starts a fresh page
                        // where i is 0 and only the summary is drawn. With 8 events at 4 per page:
                        // pass 1 counts down to 1, pass 2 fills and continues, pass 3 draws the
                        // summary and reaches 0.
                        if(currentRecordIndex == subRecords.size() && i == evtsPage) {                            
                            makeFooter(contentStream, rect, currentPage++);
                            contentStream.close();
                            continue;
                        } else if(currentRecordIndex == subRecords.size()){     
                        	iniHeight = rect.getUpperRightY() - 133 - (103 * i);         
                        	if(currentResumeIndex == 0) {
								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								contentStream.moveTextPositionByAmount(17, iniHeight - 13);
								contentStream.drawString("Total Médias: ");
								contentStream.endText();

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA, 10);
								contentStream.moveTextPositionByAmount(86, iniHeight - 13);

								float totalmedias = 0;


								// The total scans every held record of this group's type, and
								// MEDIA must unbox as a Double.
								for (Map<String,Object> m:pdfData){
									if (subRecords.get(0).get("TIPOMEDIA").toString().equals((String) m.get("TIPOMEDIA")))
									{
										double bdcMedia = ((double) m.get("MEDIA"));
										totalmedias += bdcMedia;
                                    }
                                }


								String totalmedias_string = dft2.format( totalmedias );
								contentStream.drawString( totalmedias_string );
								contentStream.endText();

								contentStream.moveTo(15, iniHeight - 19);
								contentStream.lineTo(rect.getWidth() - 70, iniHeight - 19);
								contentStream.setLineWidth(0.25f);
								contentStream.stroke();

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								contentStream.moveTextPositionByAmount(17, iniHeight - 13);
								contentStream.drawString("Total Médias: ");
								contentStream.endText();

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA, 10);
								contentStream.moveTextPositionByAmount(86, iniHeight - 13);

								contentStream.drawString( totalmedias_string );
								contentStream.endText();


								// If the next rows would reach the footer strip near y 15, the
								// page is closed with a footer and a new page with a header is
								// opened; the same check comes before each later row. After a
								// break, iniHeight is reset using i, the number of event blocks
								// drawn on the earlier page.
								if (iniHeight - 30 - 13 <= 15) {//FOOTER
									makeFooter(contentStream, rect, currentPage++);
									contentStream.close();
									page = new PDPage(rect);
									document.addPage(page);
									contentStream = new PDPageContentStream(document, page);
									makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(),totalSalbas, hasLogo, logoEmp, height, width);
									iniHeight = rect.getUpperRightY() - 118 - (103 * i);
								}

								////////////////////////// Remuneração para Cálculo de Médias ////////////////////////////////////////////

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA, 10);
								contentStream.moveTextPositionByAmount(200, iniHeight - 30);
								contentStream.drawString("SALÁRIO BASE");
								contentStream.endText();

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA, 10);
								contentStream.moveTextPositionByAmount(485, iniHeight - 30);
								
								// Same conversion as for the header total, computed again as a
								// BigDecimal; a null SALBASE prints as zero.
								BigDecimal salBase = headerInfo.get("SALBASE") != null ? (BigDecimal)headerInfo.get("SALBASE") : BigDecimal.ZERO;
								//FIXME pegar o salário de acordo com as configurações da empresa
								if("5".equals((String) headerInfo.get("TIPSAL"))) {
									BigDecimal horasSem = (BigDecimal)headerInfo.get("HORASSEM");
									salBase = salBase.multiply(horasSem).multiply(BigDecimal.valueOf(5)).setScale(2, RoundingMode.HALF_EVEN);
								}
								String salBases = dft2.format(salBase);
								contentStream.drawString(salBases);
								contentStream.endText();

								float totalIncorporacoes = 0;
								float recuo;

								// Each incorporation is printed on its own 13-point row and summed
								// as a float into totalIncorporacoes.
								for (Map<String,Object> r:incorporacoes){
									if (iniHeight - 43 - 13 <= 15) {//FOOTER
										makeFooter(contentStream, rect, currentPage++);
										contentStream.close();
										page = new PDPage(rect);
										document.addPage(page);
										contentStream = new PDPageContentStream(document, page);
										makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(), totalSalbas, hasLogo, logoEmp, height, width);
										iniHeight = rect.getUpperRightY() - 118 - (103 * i);
                                    }

									contentStream.beginText();
									contentStream.setFont(PDType1Font.HELVETICA, 10);
									contentStream.moveTextPositionByAmount(200, iniHeight - 43);
								contentStream.drawString(r.get("DESCREVENTO").toString());
									contentStream.endText();

									contentStream.beginText();
									contentStream.setFont(PDType1Font.HELVETICA, 10);




									// VLREVENTO is formatted with two decimals. For 1234.56 the
									// text is "1.234,56", which has 8 characters, so the padding
									// below adds 2 spaces and the leading 1 moves the start 2
									// points left.
									String valor = dft2.format(r.get("VLREVENTO"));
									totalIncorporacoes += (float) r.get("VLREVENTO");
									recuo = 0;

									if(valor.charAt(0) == '1') // verifica se o primeiro dígito é 1
										recuo = 2; // o dígito 1 é mais estreito; recua a posição para manter o alinhamento

									contentStream.moveTextPositionByAmount(485 - recuo, iniHeight - 43);

									for(int u = 10 - valor.length(); u > 0 ; u--) {  // completa com espaços à esquerda até 10 caracteres
										valor = " " + valor;
									}
									contentStream.drawString(valor);
									contentStream.endText();
									iniHeight -= 13;
                                }

								if (iniHeight - 43 - 13 <= 15) {//FOOTER
									makeFooter(contentStream, rect, currentPage++);
									contentStream.close();
									page = new PDPage(rect);
									document.addPage(page);
									contentStream = new PDPageContentStream(document, page);
									makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(), totalSalbas, hasLogo, logoEmp, height, width);
									iniHeight = rect.getUpperRightY() - 118 - (103 * i);
                                }

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								contentStream.moveTextPositionByAmount(200, iniHeight - 43);
								contentStream.drawString("= REMUNERAÇÃO PARA CÁLCULO DE MÉDIAS");
								contentStream.endText();

								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								contentStream.moveTextPositionByAmount(485, iniHeight - 43);
								// First subtotal is base salary plus incorporations, for example
								// 4400.00 + 300.00 = 4700.00. The loop below adds each event's
								// MEDIA to it to reach the "maior remuneração" line.
								float maiorRem = salBase.floatValue() + totalIncorporacoes;
								contentStream.drawString(dft2.format(maiorRem));
								contentStream.endText();

								iniHeight -= 13;

								// Lists each event of the group with its average, using the same
								// 10-character padding and 2-point shift as the incorporation
								// rows.
								for (Map<String,Object> r:subRecords){

									if (iniHeight - 43 - 13 <= 15) {//FOOTER
										makeFooter(contentStream, rect, currentPage++);
										contentStream.close();
										page = new PDPage(rect);
										document.addPage(page);
										contentStream = new PDPageContentStream(document, page);
										makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(),totalSalbas, hasLogo, logoEmp, height, width);
										iniHeight = rect.getUpperRightY() - 118 - (103 * i);
                                    }

									contentStream.beginText();
									contentStream.setFont(PDType1Font.HELVETICA, 10);
									contentStream.moveTextPositionByAmount(200, iniHeight - 43);
								contentStream.drawString(r.get("DESCREVENTO").toString());
									contentStream.endText();

									contentStream.beginText();
									contentStream.setFont(PDType1Font.HELVETICA, 10);

									String valor = dft2.format(r.get("MEDIA"));
									// MEDIA must unbox as a Double here, and the sum is stored
									// back into the float total.
									maiorRem += (double) r.get("MEDIA");
									float recuo1 = 0;

                                    if(valor.charAt(0) == '1')
                                    	recuo1 = 2;

									contentStream.moveTextPositionByAmount(485 - recuo1, iniHeight - 43);

									for(int u = 10 - valor.length(); u > 0 ; u--) {
										valor = " " + valor;
                                    }
									contentStream.drawString(valor);
									contentStream.endText();
									iniHeight -= 13;
                                }

								if (iniHeight - 43 - 13 <= 15) {//FOOTER
									makeFooter(contentStream, rect, currentPage++);
									contentStream.close();
									page = new PDPage(rect);
									document.addPage(page);
									contentStream = new PDPageContentStream(document, page);
									makeHeader(document, contentStream, rect, subRecords.get(0).get("ORIGEM").toString(), subRecords.get(0).get("TIPOMEDIA").toString(), totalSalbas, hasLogo, logoEmp, height, width);
									iniHeight = rect.getUpperRightY() - 118 - (103 * i);
                                }


								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								contentStream.moveTextPositionByAmount(200, iniHeight - 43);
								contentStream.drawString("= MAIOR REMUNERAÇÃO");
								contentStream.endText();


								contentStream.beginText();
								contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
								String valor = dft2.format(maiorRem);
                                recuo = 0;

								if (valor.charAt(0) == '1')
									recuo = 2;

								contentStream.moveTextPositionByAmount(485 - recuo, iniHeight - 43);
								for (int u = 10 - valor.length(); u > 0; u--) {
									valor = " " + valor;
                                }
								contentStream.drawString(valor);
								contentStream.endText();

								// Moves below the last row, 43 points for the row offset plus 3,
								// to draw the closing rule, then leaves 5 points more.
								iniHeight -= 43;
								iniHeight -= 3;

								contentStream.moveTo(15, iniHeight);
								contentStream.lineTo(rect.getWidth() - 70, iniHeight);
								contentStream.setLineWidth(0.25f);
								contentStream.stroke();

								iniHeight -=5;

                                }
                        }


                            // The group ends once qtdPages passes have been counted down; a page
                            // closed by the full-page branch above does not count.
                            if (--pagesCountdown == 0) {
                                finalizou = true;
                            }
                            makeFooter(contentStream, rect, currentPage++);
                            contentStream.close();
                        } catch (IOException e) {
                                e.printStackTrace();
                              }
                    }
                            // After a group is printed, the list starts again with the record that
                            // ended it, if one remains; at the end of the list it stays empty and
                            // the outer loop finishes.
                            subRecords.clear();
                                    if(records.size() > 1 && ctrlRecords < records.size()) {
                                            subRecords.add(records.get(ctrlRecords));
                                    }
                            }
                            }
        // The returned bytes come from this first save.
        try {
            document.save(baos);
            // A second copy is written under the folder from the FPPASTAPADRAO parameter, or under
            // the working directory when that parameter is null, empty or a single space.
            String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
            try {
            if(pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
                document.save(new File(pastaPadrao + "teste.pdf"));
            }
            else {
                document.save(new File("./teste.pdf"));
            }                
            
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
			// If saving the copy fails, the exception is only printed and the report bytes are
			// still returned.
			document.close();
        } catch (IOException e) {
            // If the in-memory save fails, the document is closed and the exception is rethrown.
            e.printStackTrace();
            document.close();
            throw e;
        }
		byte[] finalPdf = baos.toByteArray();
		return finalPdf;
    }

    public void printResumeEvent(PDPageContentStream contentStream, PDRectangle rect, Map<String, Object> evtData, float iniHeight) {

    }

	/**
	 * Checks whether the month number in mesFerias, 1 to 12, matches the month part of a
	 * "MMM/yyyy" label. For example, "3" with "MAR/2023" gives index 2, "MAR", so the result is
	 * true. A null or out-of-range number gives false, and a non-numeric one makes parseInt throw.
	 */
	public boolean mesReferencia(String mesFerias, String mesAtual){
		int indice = 0;
		String mes = mesAtual.split("/")[0];
		if (mesFerias != null){
			indice = Integer.parseInt(mesFerias) - 1;
			if(indice >= 0 && indice < 12){
				return mes.contains(mesesReferencia[indice]);
			}
		}
		return false;
	}
	
	/**
	 * Returns the position of the label's month abbreviation in mesesReferencia, such as 0 for
	 * "JAN/2024"; ArrayUtils.indexOf returns -1 when the text before the slash is not one of the
	 * twelve.
	 */
	public int indiceMesParticipa(String mesAno){
		String mes = mesAno.split("/")[0];
		int indice = ArrayUtils.indexOf(mesesReferencia, (Object)mes);
		return indice;
	}

    /**
     * Draws one event block below iniHeight, ending in a rule 117 points down. The block holds the
     * heading, month labels, monthly values, indices, an optional IGP-M or INPC row, vacation
     * marks, the total and the average. Participating months print in black and the others in
     * gray.
     */
    public void printEvent(PDPageContentStream contentStream, PDRectangle rect, Map<String, Object> evtData, float iniHeight, String tipoMedia) throws Exception {  

		// Month column n starts at start + n × space, so the first column is at x 120 and the
		// twelfth at 725.
		float start = 65;
		float space = 55;
		String tpMed = "";

		// Same label table as in makeHeader; FV, FV1 and FV2 share one label.
		if (tipoMedia.equals("N")){
			tpMed = "Mensal";
		}else if (tipoMedia.equals("FV")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FV1")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FV2")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FP")){
			tpMed = "Férias Proporcionais";
		}else if (tipoMedia.equals("F")){
			tpMed = "Férias";
		}else if (tipoMedia.equals("R")) {
			tpMed = "Rescisão";
		}else if (tipoMedia.equals("D")) {
			tpMed = "Décimo Terceiro";
		}else {
			tpMed = "Ta faltando algum tipo";
		}
				
        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(47, iniHeight - 12);               
        contentStream.drawString("Evento:");

        contentStream.endText();            
        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount(87, iniHeight - 12);
        		
		Object EHMEDIAESPECIAL = evtData.get("EHMEDIAESPECIAL");
		contentStream.drawString(String.format("%s - %s - %s %s", evtData.get("CODEVENTO"), evtData.get("DESCREVENTO"), tpMed, EHMEDIAESPECIAL != null && EHMEDIAESPECIAL.equals("S") ? " (Média Especial)" : ""));
        contentStream.endText();

		// Reflexive events are noted in small type to the right of the heading line.
		if (evtData.get("REFLEXIVOS") != null && evtData.get("REFLEXIVOS").toString().trim().length() > 0) {
			contentStream.beginText();
			contentStream.setFont(PDType1Font.HELVETICA, 8);
			contentStream.moveTextPositionByAmount(380, iniHeight - 12);
			contentStream.drawString("(Além da remuneração, o(s) eventos(s) " + evtData.get("REFLEXIVOS").toString().trim() + " compuseram a base de cálculo p/ médias deste evento.)");
			contentStream.endText();
		}
    
		// MESPARTICIPA is a comma list of "S" flags in calendar order, so "S,N,S" marks January
		// and March. More than 12 entries would overflow the array, and missing ones stay false.
		boolean[] mesParticipa = new boolean[12];
		String mesParticipaString = evtData.get("MESPARTICIPA").toString();
		String[] aux = mesParticipaString.split(",");
		for (int i = 0; i < aux.length; i++) {
			mesParticipa[i] = "S".equals(aux[i]);
		}

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(42, iniHeight - 27);               
        contentStream.drawString("Período:");

        contentStream.endText();

		for(int i = 1; i <= 12; i++) {  //ESTE FOR SERVE PARA IMPRIMIR A LINHA DOS MESES
        	contentStream.beginText();

			// The month label decides the colour: its abbreviation is looked up in
			// mesesReferencia, and that calendar month's flag is used, so the columns may be in
			// any month order.
			Object mesAno = evtData.get("MESANO"+(i<10 ? "0"+i : i));
			if(mesAno != null){
				if (mesParticipa[indiceMesParticipa(mesAno.toString())]){
                	contentStream.setNonStrokingColor(0, 0, 0);
				} else {
                	// These are integer RGB components on the 0–255 scale, so 100 gives a mid
                	// gray.
                	contentStream.setNonStrokingColor(100, 100, 100);
				}
			}else{
                contentStream.setNonStrokingColor(100, 100, 100);
			}
        	contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 27);
        	Object campo = evtData.get("MESANO" + (i<10 ? "0"+i : i));
	        if(campo != null) {

	        contentStream.drawString(campo.toString());
	        }
        
        	contentStream.endText();
		}

		//Formantando Cor de volta pra preto
		contentStream.setNonStrokingColor(0, 0, 0);

		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(17, iniHeight - 42);               
		contentStream.drawString("Valor Mensal:");
		contentStream.endText();
		for(int i = 1; i <= 12; i++) {  //ESTE FOR SERVE PARA IMPRIMIR A LINHA DOS MESES
            contentStream.beginText();

			Object mesAno = evtData.get("MESANO"+(i<10 ? "0"+i : i));
			if(mesAno != null){
				if (mesParticipa[indiceMesParticipa(mesAno.toString())]){
                	contentStream.setNonStrokingColor(0, 0, 0);
				} else {
                	contentStream.setNonStrokingColor(100, 100, 100);
				}
			}else{
                contentStream.setNonStrokingColor(100, 100, 100);
			}
            contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 42);
            // VLRnn values go through dft with three decimals, so 1500 prints as "1.500,000".
            Object campo = evtData.get("VLR" + (i<10 ? "0"+i : i));       
            if(campo != null) {
                contentStream.drawString(dft.format(campo));
            }
            contentStream.endText();
        }  

		//Formantando Cor de volta pra preto
		contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(17, iniHeight - 83);               
        contentStream.endText();

		for(int i = 1; i <= 12; i++) {  //ESTE FOR SERVE PARA IMPRIMIR A LINHA DOS MESES
            contentStream.beginText();
            // MESFERIAS is a month number that mesReferencia compares with each column's label.
            Object campo = evtData.get("MESFERIAS");
            Object mesAno = evtData.get("MESANO"+(i<10 ? "0"+i : i));

			if(mesAno != null){
				if (mesParticipa[indiceMesParticipa(mesAno.toString())]){
                	contentStream.setNonStrokingColor(0, 0, 0);
				} else {
                	contentStream.setNonStrokingColor(100, 100, 100);
				}
			}else{                    
                contentStream.setNonStrokingColor(100, 100, 100);
			}                            
            contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 83);
            
			if(mesAno != null) {
				if (campo != null){
					if(mesReferencia(campo.toString(),(mesAno.toString()))){
						contentStream.drawString("(Férias)");
					}
				}
				// Fill is set back to gray after the marker; the loop sets the colour again for
				// the next column.
				contentStream.setNonStrokingColor(100, 100, 100);
			}
			contentStream.endText();                                                
        }

		//Formantando Cor de volta pra preto
        contentStream.setNonStrokingColor(0, 0, 0);

		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(50, iniHeight - 57);
		contentStream.drawString("Índice:");

		contentStream.endText();
		for(int i = 1; i <= 12; i++) {
			contentStream.beginText();

			Object mesAno = evtData.get("MESANO"+(i<10 ? "0"+i : i));
			if(mesAno != null){
				if (mesParticipa[indiceMesParticipa(mesAno.toString())]){
					contentStream.setNonStrokingColor(0, 0, 0);
				} else {
					contentStream.setNonStrokingColor(100, 100, 100);
				}
			}else{
				contentStream.setNonStrokingColor(100, 100, 100);
			}

			contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 57);
			// Indices are printed with toString, not through a number format.
			Object campo = evtData.get("IND"+(i<10 ? "0"+i : i));
			if(campo != null) {
				contentStream.drawString(campo.toString());
			}
			contentStream.endText();
		}

		// IGPM and INPC are comma lists cast to String. Their rows are drawn only when
		// hasAnyValidValue finds an entry other than "0.0".
		String igpm = (String) evtData.get("IGPM");
		if (igpm != null && hasAnyValidValue(igpm)) {
			igpmData(contentStream, evtData, iniHeight, start, space, mesParticipa);
		}
		String inpc = (String) evtData.get("INPC");
		if (inpc != null && hasAnyValidValue(inpc)) {
			inpcData(contentStream, evtData, iniHeight, start, space, mesParticipa);
		}



		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(27, iniHeight - 92);
		contentStream.drawString("Valor Total:");
		contentStream.endText();

		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA, 10);
		contentStream.moveTextPositionByAmount(85, iniHeight - 92);
		// TOTAL and MEDIA must be numbers that DecimalFormat can format.
		contentStream.drawString(dft2.format(evtData.get("TOTAL")));
		contentStream.endText();

		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(22, iniHeight - 106);
		contentStream.drawString("Valor Média:");
		contentStream.endText();

		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(85, iniHeight - 106);
		contentStream.drawString(dft2.format(evtData.get("MEDIA")));
		contentStream.endText();
		
		contentStream.moveTo(15, iniHeight - 117);
		contentStream.lineTo(rect.getWidth() - 70, iniHeight - 117);
		contentStream.setLineWidth(0.25f);
		contentStream.stroke();		 
}

    /**
     * Returns true on the first comma-separated entry that is not literally "0.0": "0.0,0.0,1.5"
     * gives true and "0.0,0.0" gives false, while "0" or "0.00" count as valid.
     */
    private boolean hasAnyValidValue(final String value){
    	String[] values = value.split(",");
		for (int i = 0; i < values.length; i++) {
			if(!"0.0".equalsIgnoreCase(values[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Colour here follows the position in MESPARTICIPA, with column i using flag i − 1, rather
	 * than the month-label lookup in printEvent. Values are read from the IGPMnn keys, not from
	 * the IGPM list.
	 */
	private void igpmData(PDPageContentStream contentStream, Map<String, Object> evtData, float iniHeight, float start, float space,
			boolean[] mesParticipa) throws IOException {
		//Formantando Cor de volta pra preto
		contentStream.setNonStrokingColor(0, 0, 0);
		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(50, iniHeight - 72);
		contentStream.drawString("IGP-M:");
		contentStream.endText();
		for (int i = 1; i <= 12; i++) {  //ESTE FOR SERVE PARA IMPRIMIR A LINHA DOS MESES
			contentStream.beginText();
			if ((i > 0) && (mesParticipa[i - 1])) {
				contentStream.setNonStrokingColor(0, 0, 0);
    	        } else {
				contentStream.setNonStrokingColor(100, 100, 100);
				}
			contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 72);
				Object campo = evtData.get("IGPM" + (i < 10 ? "0" + i : i));
					if (campo != null) {
					contentStream.drawString(dft.format(campo));
					}
					contentStream.endText();
		}
		contentStream.setNonStrokingColor(0, 0, 0);
	}

	/**
	 * Values come from the INPC comma list, parsed as floats and printed with three decimals and a
	 * percent sign: "0.52" gives "0,520 %". The list needs at least 12 entries or indexing fails.
	 */
	private void inpcData(PDPageContentStream contentStream, Map<String, Object> evtData, float iniHeight, float start, float space,
			boolean[] mesParticipa) throws IOException {
		//Formantando Cor de volta pra preto
		contentStream.setNonStrokingColor(0, 0, 0);
		contentStream.beginText();
		contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
		contentStream.moveTextPositionByAmount(50, iniHeight - 72);
		contentStream.drawString("INPC:");
		contentStream.endText();
		String[] campo = ((String) evtData.get("INPC")).split(",");
		for (int i = 1; i <= 12; i++) {  //ESTE FOR SERVE PARA IMPRIMIR A LINHA DOS MESES
			contentStream.beginText();
			if ((i > 0) && (mesParticipa[i - 1])) {
				contentStream.setNonStrokingColor(0, 0, 0);
					} else {
				 contentStream.setNonStrokingColor(100, 100, 100);
					}
			contentStream.setFont(PDType1Font.HELVETICA, 10);
			contentStream.moveTextPositionByAmount((start + (i * space)), iniHeight - 72);

			String novoCampo = campo[i - 1];					
			if (novoCampo != null) {
					contentStream.drawString(dft.format(Float.parseFloat(novoCampo)) + " %");
					}
					contentStream.endText();
		}
		contentStream.setNonStrokingColor(0, 0, 0);
		}


    
    /**
     * Draws the fixed top area down to the rule 118 points below the top, which is where
     * printEvent's first block begins. The height and width parameters give the company logo's
     * size and drive its scaling.
     */
    public void makeHeader(PDDocument document, PDPageContentStream contentStream, PDRectangle rect, String origem, String tipoMedia, double totalSalbas, boolean hasLogo, BufferedImage logoEmp, float height, float width) throws Exception {

        try {
            // The bundled image is loaded from the classpath beside this class; if it is missing
            // or unreadable, the error is printed and the rest of the header is still drawn.
            BufferedImage awtImage = ImageIO.read(RelatorioMediasPDF.class.getResourceAsStream("images/logoPessoalMais.jpg"));
            PDJpeg logoPessoalMais = new PDJpeg(document, awtImage);
            contentStream.drawXObject(logoPessoalMais, 15, rect.getUpperRightY() - 65, 60, 60);
        }  catch (Exception e) {
            e.printStackTrace();
        }

		if (hasLogo) {
			float newHeight = 0, newWidth = 0;

			PDJpeg logoEmpresa = new PDJpeg(document, logoEmp);
			// Scales the logo into a 60-point box and keeps its aspect ratio: an image 120 high
			// and 60 wide becomes 60 high and 30 wide.
			if (height == width) {
				newHeight = 60;
				newWidth = 60;
			} else if (height > width) {
				newHeight = 60;
				newWidth = (newHeight / height) * width;
			} else {
				newWidth = 60;
				newHeight = (newWidth / width) * height;

			}
			contentStream.drawXObject(logoEmpresa, rect.getUpperRightX() - 120, rect.getUpperRightY() - 65, newWidth, newHeight);
		}

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 12);
        contentStream.moveTextPositionByAmount((rect.getWidth() / 2) - 70, rect.getUpperRightY() - 20);
        contentStream.drawString("RELATÓRIO DE MÉDIAS");

        contentStream.endText();

		contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount((rect.getWidth() / 2) - 22, rect.getUpperRightY() - 55);
        if(headerInfo.get("NOMEFANTASIA") != null) {
            contentStream.drawString(headerInfo.get("NOMEFANTASIA").toString());
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(15, rect.getUpperRightY() - 80);

		String tpMed = "";

		if (tipoMedia.equals("N")){
			tpMed = "Mensal";
		}else if (tipoMedia.equals("FV")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FV1")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FV2")){
			tpMed = "Férias Vencidas";
		}else if (tipoMedia.equals("FP")){
			tpMed = "Férias Proporcionais";
		}else if (tipoMedia.equals("F")){
			tpMed = "Férias";
		}else if (tipoMedia.equals("R")) {
			tpMed = "Rescisão";
		}else if (tipoMedia.equals("D")) {
			tpMed = "Décimo Terceiro";
		}else {
			tpMed = "Ta faltando algum tipo";
		}

        contentStream.drawString("Médias ( "+ tpMed +" )");        
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount(rect.getUpperRightX() - 205, rect.getUpperRightY() - 80);
        contentStream.drawString("Emissão:" + sdf.format(new Date()));

        contentStream.endText();

        contentStream.moveTo(15, rect.getUpperRightY() - 84);
        contentStream.lineTo(rect.getWidth() - 70, rect.getUpperRightY() - 84);
        contentStream.setLineWidth(0.25f);       
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(20, rect.getUpperRightY() - 95);
        contentStream.drawString("Funcionário: ");                 

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount(83, rect.getUpperRightY() - 95);       
        // NOMEFUNC must be non-null because toString is called on it, while a null CODFUNC prints
        // as "null".
        contentStream.drawString(headerInfo.get("CODFUNC") + " - " + headerInfo.get("NOMEFUNC").toString());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(rect.getWidth() / 2, rect.getUpperRightY() - 95);
        contentStream.drawString("Admissão: ");                 

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount((rect.getWidth() / 2) + 57, rect.getUpperRightY() - 95);       
        // DTADM must hold a java.sql.Timestamp.
        contentStream.drawString(sdf2.format((java.sql.Timestamp)headerInfo.get("DTADM")));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(34.5f, rect.getUpperRightY() - 113);
        contentStream.drawString("CTPS n.º: ");                 

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount(103, rect.getUpperRightY() - 113);     
        if(headerInfo.get("NUMCPS") != null)
            contentStream.drawString(headerInfo.get("NUMCPS").toString());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(150, rect.getUpperRightY() - 113);
        contentStream.drawString("Série:");                 

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount(180, rect.getUpperRightY() - 113);     
        // The series is shown with the state, as "series/UF", only when both are present.
        if(headerInfo.get("SERIECPS") != null && headerInfo.get("UF") != null )
            contentStream.drawString(headerInfo.get("SERIECPS").toString() + "/" + headerInfo.get("UF").toString());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 10);
        contentStream.moveTextPositionByAmount(rect.getWidth() / 2, rect.getUpperRightY() - 113);
        contentStream.drawString("Remuneração p/ cálculo de Médias: ");                 

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA, 10);
        contentStream.moveTextPositionByAmount((rect.getWidth() / 2) + 180, rect.getUpperRightY() - 113);     
        // Shows the amount computed in getPDF, the base salary plus incorporations.
        contentStream.drawString(dft2.format(totalSalbas));     
        contentStream.endText();

        contentStream.moveTo(15, rect.getUpperRightY() - 118);
        contentStream.lineTo(rect.getWidth() - 70, rect.getUpperRightY() - 118);
        contentStream.setLineWidth(0.25f);       
        contentStream.stroke();
    }

    /**
     * Writes the page number near the bottom edge at y 6, a strip that getPDF's page math leaves
     * free. getPDF passes the number in and increases its counter after each footer.
     */
    public void makeFooter(PDPageContentStream contentStream, PDRectangle rect, int currentPage) throws Exception {
        contentStream.beginText();
        contentStream.setFont(PDType1Font.HELVETICA_BOLD, 12);
        contentStream.moveTextPositionByAmount(rect.getWidth() / 2, 6);
        contentStream.drawString("" + currentPage);
        contentStream.endText();
    }
}
