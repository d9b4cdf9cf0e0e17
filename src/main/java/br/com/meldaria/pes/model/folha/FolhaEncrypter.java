/*
 * Encrypts formula text to bytes and back with AES in CBC mode with PKCS5 padding. The key and IV
 * are built from the UTF-8 bytes of two fixed class constants, so encrypt and decrypt must keep
 * the same constants and cipher settings to remain inverses. Each JCE checked exception is printed
 * and rethrown as a FolhaEncrypterException registered under its own error code. A separate helper
 * returns the lowercase hex SHA-512 digest of a byte array.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Classe que trata da encriptação e decriptação de fórmulas.
 */
public class FolhaEncrypter {

	/**
	 * Read as UTF-8 bytes for the IV and the AES key on every call. Changing either one makes
	 * previously encrypted formulas undecryptable.
	 */
	private static final String IV = "IV_PLACEHOLDER16", K = "KEY_PLACEHOLDER1";

	/**
	 * Partindo de uma String contendo a formula, retorna um array de bytes com a
	 * fórmula cifrada
	 * 
	 * @param formula String contendo a formula que dever ser cifrada
	 * @return Array de Bytes com a formula cifrada
	 */
	public static byte[] encrypt(String formula) throws FolhaEncrypterException {

		// Stays null when formula is null, so a null input yields null rather than an exception.
		byte[] result = null;

		try {

			if (formula != null) {
				// A new Cipher is created per call, since a Cipher carries state between init and
				// doFinal and is not shared across threads.
				Cipher encripta = Cipher.getInstance("AES/CBC/PKCS5Padding");
				SecretKeySpec key = new SecretKeySpec(K.getBytes("UTF-8"), "AES");
				// Because the IV is fixed, the output depends only on the formula text, and the
				// same formula always gives the same bytes.
				encripta.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));

				// Output length is the UTF-8 byte length rounded up to the next multiple of 16,
				// and padding always adds at least one byte. A 10-byte formula gives 16 bytes; a
				// 16-byte formula gives 32.
				result = encripta.doFinal((formula.getBytes("UTF-8")));
			}
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
			// Each cause maps to its own code: E00235 to E00241 here and E00242 to E00248 in
			// decrypt. The logged code therefore shows both the method and the failing step.
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00235", new FolhaEncrypterException("Algoritmos de encriptação não suportados"));

		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00236", new FolhaEncrypterException("Padding de encriptação não existe"));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00237", new FolhaEncrypterException("A chave utilizada é inválida"));
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00238", new FolhaEncrypterException("Parâmetros para algoritmo de encriptação inválidos"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00239", new FolhaEncrypterException("Encoding utilizado não é suportado"));
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00240", new FolhaEncrypterException("Tamanho do bloco de cifragem inválido"));
		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00241", new FolhaEncrypterException("Padding não adequado para encriptação"));
		}

		return result;
	}

	/**
	 * Partindo de um array de bytes da fórmula cifrada, retorna a fórmula
	 * decriptografada
	 * 
	 * @param encryptedFormula Fórmula cifrada a ser recuperada
	 * @return String com a fórmula decriptografada
	 */
	public static String decrypt(byte[] encryptedFormula) throws FolhaEncrypterException {

		// Null input returns null without touching the cipher.
		String result = null;

		try {

			if (encryptedFormula != null) {

				Cipher decripta = Cipher.getInstance("AES/CBC/PKCS5Padding");
				SecretKeySpec key = new SecretKeySpec(K.getBytes("UTF-8"), "AES");
				decripta.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes("UTF-8")));

				// Input whose length is not a multiple of 16 fails with IllegalBlockSizeException
				// (PES_E00247). Bytes not produced by encrypt with the same key and IV usually
				// fail the padding check with BadPaddingException (PES_E00248).
				result = new String(decripta.doFinal(encryptedFormula), "UTF-8");
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00242", new FolhaEncrypterException("Algoritmos de encriptação não suportados"));
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00243", new FolhaEncrypterException("Padding de encriptação não existe"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00244", new FolhaEncrypterException("Encoding utilizado não é suportado"));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00245", new FolhaEncrypterException("A chave utilizada é inválida"));

		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00246", new FolhaEncrypterException("Parâmetros para algoritmo de encriptação inválidos"));
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00247", new FolhaEncrypterException("Tamanho do bloco de cifragem inválido"));

		} catch (BadPaddingException e) {
			e.printStackTrace();
			throw (FolhaEncrypterException) SKError.registry(TSLevel.ERROR, "PES_E00248", new FolhaEncrypterException("Padding não adequado para encriptação"));
		}

		return result;
	}

	/**
	 * Método que recebe dados em bytes[] e devolve em formato Hexadecimal o
	 * hash SHA-512 desses dados
	 * 
	 * @param data Array de bytes com os dados a serem resumidos
	 * @return Hash SHA-512 em String Hexadecimal
	 * @throws NoSuchAlgorithmException
	 */
	public static String getSHA512Hexa(byte[] data) throws NoSuchAlgorithmException {

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			byte[] bytes = md.digest(data);
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
				// each byte gives exactly two digits with its leading zero kept. For example, byte
				// 0x0a becomes 0x10a, then "10a", then "0a". The result is always 128 characters.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {

			// The exception is printed and rethrown unchanged, unlike the cipher methods, which
			// wrap their errors in FolhaEncrypterException.
			e.printStackTrace();
			System.out.println("Algoritmo SHA-512 não encontrado");
			throw e;
		}
	}

}
