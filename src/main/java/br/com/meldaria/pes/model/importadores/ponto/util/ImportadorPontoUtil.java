/*
 * Parses AFD lines into Ponto objects, and builds and reads framed messages whose payload is
 * index, command, error and data fields joined by '+'. The payload can be AES-CBC encrypted, with
 * the random 16-byte IV placed in front of the ciphertext. loadHeader frames an outgoing message
 * as STX, two length bytes, payload, XOR checksum and ETX, and loadObject checks such a frame,
 * decrypts it when a key is given and splits the fields. Helpers also create a Base64 AES key and
 * encrypt with an RSA public key given as Base64 modulus and exponent. Except obterDadosAfd and
 * constructMessage, these methods print exceptions and return null or an empty string instead of
 * throwing.
 */
package br.com.meldaria.pes.model.importadores.ponto.util;

import br.com.meldaria.pes.model.importadores.ponto.vo.HenryMessage;
import br.com.meldaria.pes.model.importadores.ponto.vo.Ponto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class ImportadorPontoUtil {

	/**
	 * Fixed positions: NSR in chars 0-8, record type in char 9, date in 10-17, time in 18-21, and
	 * PIS in 23-33 when the line is 35 chars long, or in 22-32 otherwise.
	 */
	public Ponto obterDadosAfd(final String line ) throws Exception {
		Ponto ponto = null;
		Ponto.Builder builder = new Ponto.Builder();
		//bloco a ser alterado de acordo o arquivo afd
		builder
		.nsr( Integer.parseInt( line.substring( 0, 9 ) ) )
		.tipoRegistro( Integer.parseInt( line.substring( 9, 10 ) ) )
		.dataMarcacao( line.substring( 10, 18 ).trim() )
		.horaMarcacao( line.substring( 18, 22 ).trim() )
		.pis( line.substring( line.length() == 35 ? 23 : 22, line.length() == 35 ? 34 : 33 ).trim() );
		
		ponto = builder.build();
		
		SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );
		String date = ponto.getDate();

		// The eight date characters DDMMYYYY become DD/MM/YYYY so the dd/MM/yyyy pattern can parse
		// them.
		String strData = date.substring( 0, 2 ) + "/" + date.substring( 2, 4 ) + "/" + date.substring( 4 );
		ponto.setData( new Timestamp( sdf.parse( strData ).getTime() ) );
		
		return ponto;
	}
	
	/**
	 * Sixteen random bytes give an AES-128 key, encoded as a 24-character Base64 string.
	 */
	public static String generateAESKey() {
		try {
			SecureRandom rd = new SecureRandom();
			Base64 base64 = new Base64();
			byte key[] = new byte[16];
            rd.nextBytes( key );
			return new String( base64.encode( key ) );
		} catch (Exception e) {
			System.out.println( String.format( "Erro ao gerar AESKey: %s", e.getMessage() ) );
		}
		return "";
	}
	
	/**
	 * The key must Base64-decode to a valid AES length and the IV must be 16 bytes; the result is
	 * the IV followed by the ciphertext.
	 */
	public static byte[] encodeAES(final String key, final String data, byte[] iv) {
		try {
			Base64 base64 = new Base64();
			// 1. Criar o objeto byte[] com o texto
			byte[] cipherBytes = data.getBytes();

			// 2. Criar o obejto da chave
			byte[] keyBytes = base64.decode( key.getBytes() );
			SecretKey aesKey = new SecretKeySpec(keyBytes, "AES" );

			// 3. Inicializar o cifrador
			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

			// 4. Adicionar padding
			int packs = cipherBytes.length / 16;
			int rest = cipherBytes.length % 16;
			if(rest > 0){
				rest = 16;
			}
			byte[] ciph = new byte[packs * 16 + rest];
			System.arraycopy(cipherBytes, 0, ciph, 0, cipherBytes.length);

			// 5. Cifrar
			byte[] result = cipher.doFinal(ciph);

			// 6. Adicionar a IV ao resultado
			byte result2[] = new byte[iv.length + result.length];
			// Placing the IV first lets loadObject take it from the first 16 payload bytes.
			System.arraycopy(iv, 0, result2, 0, iv.length);
			System.arraycopy(result, 0, result2, iv.length, result.length);

			return result2;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return null;
	}	
	
	
	/**
	 * Expects the ciphertext without the IV and with a length that is a multiple of 16; any zero
	 * fill added by encodeAES stays in the result.
	 */
	public static byte[] decodeAES(String key, byte[] cipherBytes, byte[] iv) {
		try {
			Base64 base64 = new Base64();
			byte[] keyBytes = base64.decode(key.getBytes());
			SecretKey aesKey = new SecretKeySpec(keyBytes, "AES");

			Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv ) );

			byte[] result = cipher.doFinal(cipherBytes);
			String tmp = new String(result);
			System.out.println(tmp);
			
			return result;

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}


		return null;
	}

	/**
	 * Uses the provider's default RSA transformation, so data must fit the key size; the result is
	 * Base64 text.
	 */
	public static String encodeRSA(String keyModulus, String keyExponent, String data) {
		try {
			Base64 base64 = new Base64();
			byte[] btMod = base64.decode(keyModulus.getBytes());
			byte[] btExp = base64.decode(keyExponent.getBytes());
			
			// Signum 1 reads the bytes as an unsigned big-endian number, so a leading high bit
			// cannot make the value negative.
			BigInteger modulus = new BigInteger(1, btMod);
			BigInteger pubExp = new BigInteger( 1, btExp );

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
			RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

			// Encrypt the data with the public RSA key of the Server
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			byte[] cipherData = cipher.doFinal(data.getBytes());
			
			String tmp = new String(base64.encode(cipherData));
			System.out.println(tmp);
			
			return tmp;

		} catch (Exception e) {
			System.out.println( e.getMessage() );
		}
		return "";
	}

	/**
	 * Splits "idx+cmd+err+data" without a frame or decryption: "01+RR+00+abc" gives index 01,
	 * command RR, error 00, data abc.
	 */
	public HenryMessage constructMessage(char[] msg) {
	
		HenryMessage message = new HenryMessage("", "", "", "");
	
		String msgIdx = "";
	
		//obtem o index
		int i;
		// The first two loops have no bound check, so msg must contain at least two '+' signs or
		// an ArrayIndexOutOfBoundsException is thrown.
		for(i=0; msg[i] != "+".charAt(0); i++){
			msgIdx += msg[i];
		}
		message.setIndex(msgIdx);
	
		//obtem o comando
		String cmdCode = "";
		i++;
		for(; msg[i] != "+".charAt(0); i++){
			cmdCode += msg[i];
		}
		message.setCommand(cmdCode);
	
		//obtem o erro, se existir
		String codErro = "";
		i++;
	
		// The error field runs to the next '+' or to the end, so "01+RR+00" gives error 00.
		while(i < msg.length && msg[i] != "+".charAt(0)){
			codErro += String.valueOf(msg[i++]);
	
		}
		message.setErro(codErro);
	
		//avanca ate o proximo +
		while(i < msg.length && msg[i] != "+".charAt(0))
			i++;
	
		//obtem os dados, se existir
		i++;
		// With no data field, i has passed the end and data keeps the empty value from the
		// constructor.
		if(i < msg.length){
			String cmdData = "";
	
			//percorre o vetor a partir da primeira posicao livre em cmdData
			for(; i < msg.length; i++){
				cmdData += msg[i];
			}
	
			message.setData(cmdData);
		}
		return message;
	}
	
	/**
	 * A fresh random IV on each call means equal texts give different ciphertexts.
	 */
	public static byte[] encodeAES(String key, String data) {
		SecureRandom gerador = new SecureRandom();
		byte[] iv = new byte[16];
		gerador.nextBytes(iv);

		return ImportadorPontoUtil.encodeAES(key, data, iv);
	}
	
	/**
	 * data and aesKey must be non-null; pass an empty data array to omit the data field and an
	 * empty key to send plain text.
	 */
	public static char[] loadHeader(char[] idx, char[] cmd, char[] data, String aesKey) {
		try{
			int cmdSize = cmd.length;
			int idxSize = idx.length;
			int dataSize = data.length;
			
			char chksum = 0;
	
			String cmdComplement = "00";
			
			StringBuilder aux = new StringBuilder();
			
			//Constroi o header
			int j = 0;
			for(; j < idxSize; j++){
				aux.append(idx[j]);
			}
	
			aux.append('+');
			for(j=0; j < cmdSize; j++){
				aux.append(cmd[j]);
			}
	
			//Complemento do comando (0x <comando> 00
			aux.append('+');
			// The complement field is the constant "00", so the plain payload reads idx+cmd+00 or
			// idx+cmd+00+data.
			for (j=0; j < cmdComplement.length(); j++) {
				aux.append(cmdComplement.charAt(j));
			}
	
			if(dataSize > 0){
				aux.append('+');
				for(j=0; j < dataSize; j++){
					aux.append(data[j]);
				}
			}

			int sizeMsg;

			// When encrypted, the payload becomes IV plus ciphertext: an 8-char header gives 16 +
			// 16 = 32 bytes.
			if(!aesKey.equals("")){
				byte[] encodedArr = ImportadorPontoUtil.encodeAES(aesKey, aux.toString() );
				sizeMsg = encodedArr.length;
				aux.setLength(0);
				for(int n = 0; n < sizeMsg; n++)
					aux.append( (char)(encodedArr[n] & 0xff) );	//o  & 0xff é para  tornar o valor não sinalizado
			}
			else{
				String msg = aux.toString();

				sizeMsg = msg.length();
			}
	
			// Example: plain "01+RR+00" has 8 chars, giving a frame of 13 chars.
			int size = 3 + sizeMsg + 1 + 1;// STX + tamanho (2 bytes) + dados + chksum + ETX
	
			int i = 0;
	
			char[] arraytmp = new char[size];
	
			arraytmp[i++] = 0x02;
			arraytmp[i++] = (char)(size & 0xff);
			// The low length byte is reduced by 5, so the two bytes hold the payload length: 13
			// becomes 8, with 0 as the high byte.
			int msgless = arraytmp[i - 1] - 5;
			arraytmp[i-1] = (char)msgless;
	
			arraytmp[i++] = (char)((size >> 8) & 0xff);
	
			// aux tem o header pronto
			for (int m = 0; m < sizeMsg; m++) {
				arraytmp[i++] = aux.charAt(m);
			}
	
			// XOR runs over the length bytes and the payload, from index 1 up to just before the
			// checksum slot.
			for(int k = 1; k < size - 2; k++){
				chksum ^= arraytmp[k];
			}
	
			arraytmp[i++] = chksum;
			arraytmp[i++] = 0x03;
	
			System.out.println(arraytmp);
	
			return arraytmp;
		}catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}
	
	/**
	 * If the frame checks fail, the returned message has the constructor's empty fields instead of
	 * null.
	 */
	public static HenryMessage loadObject(char[] data, String aesKey) {
		try{
			HenryMessage obj = new HenryMessage("", "", "", "");
			
			int i = 0;
			int size = data.length;
			char chksum = 0;
			// Needs at least STX, two length bytes, checksum and ETX.
			if ( size >= 5 && data[i++] == 0x02 ) {
				int pckgSize = data[i++];
				// The length is read low byte plus high byte shifted by 8, mirroring loadHeader.
				pckgSize += (data[i++] << 8);
				if ( pckgSize == size - 5 ) {
					// After subtracting 2, size is the checksum position, so the XOR covers
					// indexes 1 to size-1 as in loadHeader.
					size -= 2;
					int j;
					for(j = 1; j < size; j++){
						chksum ^= data[j];
					}
					if ( chksum == data[size] /*CHKSUM*/ ) {
						String msgIdx = "";
	
						//preenche a mensagem de resposta indice mensagem enviada
						String cmdCode = "";
						String errorCode = "";
						String cmdData = "";
						
						if(!aesKey.equals("")){
							byte[] iv = new byte[16];
							byte[] encodedArr = new byte[pckgSize-16]; 
							
							// The IV is read from frame positions 3 to 18, and the ciphertext from
							// 19 up to the checksum.
							for(j = 0; i < 3+16 && i < pckgSize; i++){
								iv[j] = (byte) (data[i] & 0xff);
								j++;
							}
							
							for(j = 0; i < size; i++){
								encodedArr[j] = (byte)(data[i] & 0xff);
								j++;
							}
							
							byte[] decodedArr = ImportadorPontoUtil.decodeAES( aesKey, encodedArr, iv );
						
							// The decrypted bytes replace data and size, so the field parsing
							// below works the same for plain and encrypted frames.
							size = decodedArr.length;
							data = new char[decodedArr.length];
							for(j = 0; j < size; j++){
								data[j] = (char)(decodedArr[j] & 0xff);
							}
						}
	
						//obtem o index
						i=0;
						// This loop has no bound check, so the payload must contain a '+'.
						for(; data[i] != '+'; ){
							msgIdx += data[i++];
						}
						obj.setIndex(msgIdx);
	
						//pula o + e obtem o comando
						i++;
						while(i < size && data[i] != '+' ){
							cmdCode += String.valueOf(data[i++]);
						}
						obj.setCommand(cmdCode);
	
						//pula o + e obtem o erro
						i++;
						while(i < size && data[i] != '+'){
							errorCode += String.valueOf(data[i++]);
						}
						obj.setErro(errorCode);
	
						//avanca ate o proximo +
						while(i < size && data[i] != '+')
							i++;	
	
						//obtem os dados, se existir
						i++;
						// Data is taken to the end, so any zero fill left from decryption stays in
						// it.
						if(size > 0){
							//percorre o vetor a partir da primeira posicao livre em cmdData
							while(i < size){
								cmdData += String.valueOf(data[i++]);
							}
							obj.setData(cmdData);
						}
					}
					
				}
			}
	
			return obj;
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}
	
	
}
