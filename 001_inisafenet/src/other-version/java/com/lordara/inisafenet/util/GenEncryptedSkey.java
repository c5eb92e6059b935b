/*
 * Derives a SEED key and IV from a password by repeated hashing and uses them to encrypt a 16-byte
 * IV plus a 16-byte session key into a file, or to decrypt such a file back. EncryptKey and
 * DecryptKey share the same derivation: they map the algorithm choice through getHashAlgString,
 * hash the password, then re-hash the digest 19 more times through hash. EncryptKey writes its
 * result with filewrite, and fileread supplies the bytes DecryptKey expects. The console main runs
 * both directions in order: it collects the inputs, writes the file, then decrypts it with a
 * confirmation password and prints the two halves.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.FileHandler;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.util.Hex;
import com.lordara.inibase.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 
 * Skey를 암호화하여 파일에 저장
 *
*/
public class GenEncryptedSkey {

	/**
	 * Cipher transformation shared by EncryptKey and DecryptKey; both must use the same value or a
	 * stored file cannot be read back.
	 */
	public static String algName = "SEED/CBC/PKCS5Padding";

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * 해쉬 적용
	 * @param msg : Bytes
	 * @return
	 */
	public byte[] hash(byte[] msg){
		// Any digest failure is logged and turns into a null return instead of an exception, so
		// callers receive null rather than an error.
		try{
			return new INIMessageDigest().doDigest(msg, "SHA1");

		}catch(Exception e){
			logger.error("hashAlg: SHA1");
			LogUtil.writeStackTrace(logger, e);
		}

		return null;
	}

	/**
	 * 해쉬 적용
	 * @param msg : Bytes
	 * @param hashAlg : 해쉬 알고리즘
	 * @return
	 */
	public byte[] hash(byte[] msg, String hashAlg){
		try{
			logger.debug("hashAlg: " + hashAlg);

			return new INIMessageDigest().doDigest(msg, hashAlg);

		}catch(Exception e){
			logger.error("hashAlg: " + hashAlg);
			LogUtil.writeStackTrace(logger, e);
		}

		return null;
	}

	/**
	 * 파일에 저장되어있는 Skey 복호화
	 * @param password : pin Bytes
	 * @param enc : 암호화된 SKey Bytes
	 * @param hashAlg : 해쉬 알고리즘
	 * @return
	 * @throws Exception
	 */
	public byte[] DecryptKey(byte[] password, byte[] enc, String hashAlg) throws Exception{

			logger.debug("enc: " + Hex.dumpHex(enc));
		    
		    byte[] md = new byte[20];
		    byte[] iv = new byte[16];
		    byte[] key = new byte[16];
		    
		    // Turns the menu code into a digest name ("2" gives SHA256, anything else SHA1), so
		    // the derivation here matches EncryptKey for the same input.
		    hashAlg = getHashAlgString(hashAlg);
		    md = hash(password, hashAlg);

			//password 해시 적용 20번
		    for (int i = 1; i < 20; i++) {
				// The password hash counts as round 1, and the loop adds rounds 2 to 20; at i ==
				// 10, md holds round 10, which becomes the IV, and key ends as round 20; both are
				// full digest outputs of 20 bytes (SHA1) or 32 bytes (SHA256).
				if (i == 10){
				    iv = md;
				}
				key = hash(md, hashAlg);
				md = key;
		    }

		    // The plaintext is the 32-byte block EncryptKey built: a 16-byte IV followed by the
		    // 16-byte session key.
		    return (new INICipher()).Symmetric_decrypt(key, iv, algName, "SEED", enc);
	    
	}


	/**
	 * 파일 읽기
	 * @param filepath : 파일 경로
	 * @return
	 * @throws IOException
	 */
	public byte[] fileread(String filepath) throws IOException{

		logger.debug("filepath: " + filepath);
		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		int read_i = 0;
		byte[] buf = new byte[1024];
		file = new File(filepath);

		try{
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream();

			// Copies the file in 1024-byte chunks until read returns -1, so files of any length
			// are collected whole in memory.
			while( (read_i = bis.read(buf, 0, 1024) ) != -1 ){  
				baos.write(buf, 0, read_i);  
				baos.flush();
			}   
		}finally{
			try{if(bis != null)bis.close();} catch (Exception e){}
			try{if(fis != null)fis.close();} catch (Exception e){}
			try{if(baos != null)baos.close();} catch (Exception e){}
		}

		return baos.toByteArray();
	
	}


	/**
	 * 파일 저장
	 * @param filepath : 파일 경로
	 * @param enc : 저장할 Bytes
	 * @return
	 * @throws IOException
	 */
	public boolean filewrite(String filepath, byte[] enc) throws IOException{

		logger.debug("filepath: " + filepath);
		logger.debug("enc: " + Hex.dumpHex(enc));
		File file = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ByteArrayInputStream bais = null;	  
		int read_i = 0;

		file = new File(filepath);

		try{
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bais = new ByteArrayInputStream(enc); 

			// The input array also serves as the read buffer, so the bytes written are the same
			// bytes that were passed in.
			while( (read_i = bais.read(enc)) != -1){ 
				bos.write(enc, 0, read_i); 
			}
			bos.flush();
			bais.close();
		}catch(Exception e){
			logger.error("filePaht: " + filepath);
			logger.error("enc: " + Hex.dumpHex(enc));
			LogUtil.writeStackTrace(logger, e);
			throw e;
		}finally{
			try{if(bos != null)bos.close();} catch (Exception e){}
			try{if(fos != null)fos.close();} catch (Exception e){}
			try{if(bais != null)bais.close();} catch (Exception e){}
		}

		// Reaching this line means no exception occurred; failures are logged and rethrown, never
		// reported as false.
		return true;
	}

    	/**
    	 * 파일 저장
    	 * @param ivInput : IV Bytes
    	 * @param sessionkey : Skey
    	 * @param password : pin
    	 * @param filepath : 파일 경로
    	 * @param hashAlg : 해쉬 알고리즘
    	 * @return
    	 * @throws Exception
    	 */
    	public boolean EncryptKey(byte[] ivInput, byte[] sessionkey, byte[] password, String filepath, String hashAlg)
    	    throws Exception{

    		logger.debug("p_iv" + Hex.dumpHex(ivInput));
		logger.debug("filepaht: " + filepath);

		byte[] md = new byte[20];
		byte[] iv = new byte[16];
		byte[] key = new byte[16];

		byte[] MasterKey = new byte[32]; //16byte iv와 sessionkey를 담음.

		hashAlg = getHashAlgString(hashAlg);
		md = hash(password, hashAlg);

		// An IV shorter than 16 bytes is replaced by a fixed 16-character ASCII constant, so the
		// copy into MasterKey always has 16 bytes; only the first 16 bytes of a longer IV are
		// kept.
		if(ivInput.length < 16){
			ivInput = "INISAFE NETWORK.".getBytes();
		}

		//password 해시 적용 20번
		for (int i = 1; i < 20; i++) {
		    // Same schedule as DecryptKey (IV from round 10, key from round 20); any change here
		    // must be mirrored there or stored files stop decrypting.
		    if (i == 10) {
			iv = md;
		    }
		    key = hash(md, hashAlg);
		    md = key;
		}
		// MasterKey layout is bytes 0 to 15 IV and bytes 16 to 31 session key; a session key
		// shorter than 16 bytes makes the second arraycopy throw, and bytes past 16 are dropped.
		System.arraycopy(ivInput, 0, MasterKey, 0, 16);
		System.arraycopy(sessionkey, 0, MasterKey, 16, 16);

		INICipher iniCihper = new INICipher();

		return filewrite(filepath, iniCihper.Symmetric_encrypt(key,iv, algName, "SEED" ,MasterKey));

	    
	}

	/**
	 * @param type : 해쉬 알고리즘 타입
	 * @return
	 */
	public String getHashAlgString(String type){

		String hashString = "";

		// Only the exact string "2" selects SHA256; empty or unexpected input silently falls back
		// to SHA1, and a null type throws NullPointerException.
		if(type.equals("2")){ //SHA256
			hashString = "SHA256";
		}else{ //SHA1
			hashString = "SHA1";
		}
		return hashString;
	}

    	/**
    	 * @param argv
    	 * @throws Exception
    	 */
    	public static void main(String[] argv) throws Exception {
		
    		GenEncryptedSkey gs = new GenEncryptedSkey();

		byte[] iv = null;
		byte[] skey = null;
		
		String input_iv ="";
		String input_skey ="";
		String input_pw = "";
		String input_check_pw = "";
		String type ="";
		String hashAlg = "";
		BufferedReader typeReader = null;
		BufferedReader ivReader = null;
		BufferedReader skeyReader = null;
		
		//key/iv 타입 선택(String, HexString, File)
		System.out.println("Please select key/iv type.");
		System.out.println("[1] : String");
		System.out.println("[2] : HEXString");
		System.out.println("[3] : FILE");
		System.out.print(">>");
		// Reads the key/IV input mode; anything other than "1", "2" or "3" ends the program at the
		// final else branch without writing a file.
		typeReader = new BufferedReader(new InputStreamReader(System.in));
		type = typeReader.readLine();

		//해쉬 알고리즘 타입 선택
		System.out.println("Please select hash algorithm.");
		System.out.println("[1] : SHA1");
		System.out.println("[2] : SHA256");
		System.out.print(">>");
		typeReader = new BufferedReader(new InputStreamReader(System.in));
		hashAlg = typeReader.readLine();

		/*
		 * type : "1", type이 String일 경우
		 */
		if(type.equals("1")){
			System.out.println("\n< iv > Input the 16 chracter of the number,\n       If your value is wrong, default value will be default values. \n");
			System.out.print("Enter New iv :");

			ivReader = new BufferedReader(new InputStreamReader(System.in));
			input_iv = ivReader.readLine();
			
			System.out.println("\n< skey > Input the 16 chracter of the number,\n         If your value is wrong, default value will be random values.\n");

			skeyReader = new BufferedReader(new InputStreamReader(System.in));

			int stat = 1;
			//Skey 입력 받음
			while(stat == 1){
				System.out.print("Enter New skey :");
				input_skey = skeyReader.readLine();
				// In string mode the check counts characters, while EncryptKey uses the bytes from
				// the platform default charset; any extra length is cut to 16 bytes there.
				if(input_skey == null || input_skey.equals("") || input_skey.length()<16){
					System.out.print("please input 16 byte skey !!\n");
				}else{
					stat = 2;
				}
			}

			iv = input_iv.getBytes();
			skey = input_skey.getBytes();

		/*
		 * type : "2", type이 HexString일 경우
		 */
		}else if(type.equals("2")){
			System.out.println("\n< iv > Input the HexString Type, \n       If your value is wrong, default value will be default values. \n");
			System.out.print("Enter New iv :");

			ivReader = new BufferedReader(new InputStreamReader(System.in));
			input_iv = ivReader.readLine();
			// In hex mode the parsed IV length is printed so the user can see whether 16 bytes
			// were given; a shorter IV falls back to the constant inside EncryptKey.
			iv = Hex.parseHexaString(input_iv);
			System.out.println(">>>>>>>>>>> " + iv.length);
			System.out.println("\n< skey > Input the HexString Type,\n         If your value is wrong, default value will be random values.\n");

			skeyReader = new BufferedReader(new InputStreamReader(System.in));

			int stat = 1;
			//Skey 입력 받음
			while(stat == 1){
				System.out.print("Enter New skey :");
				input_skey = skeyReader.readLine();
				skey = Hex.parseHexaString(input_skey);
				if(input_skey == null || input_skey.equals("") || skey.length < 16){
					System.out.print("please input 16 byte skey !!\n");
				}else{
					stat = 2;
				}
			}
		/*
		 * type : "3", type이 File일 경우
		 */
		}else if(type.equals("3")){
			System.out.println("\n< iv > Input the IV File Path. ex : d:/iv.bat ");
			System.out.print("Enter iv File Path :");
			ivReader = new BufferedReader(new InputStreamReader(System.in));
			input_iv = ivReader.readLine();
			// In file mode the raw file contents become the IV, and the session key file must hold
			// at least 16 bytes before the loop exits.
			iv = FileHandler.readFile(input_iv);
			System.out.println("\n< skey > Input the Skey File Path. ex : d:/key.bat ");

			skeyReader = new BufferedReader(new InputStreamReader(System.in));

			int stat = 1;
			//Skey File 입력 받음
			while(stat == 1){
				System.out.print("Enter skey File Path :");
				input_skey = skeyReader.readLine();
				skey = FileHandler.readFile(input_skey);
				if(input_skey == null || input_skey.equals("") || skey.length < 16){
					System.out.print("please input 16 byte skey !!\n");
				}else{
					stat = 2;
				}
			}
		}else{
			System.out.println("\n"+type+" is wrong key, iv type. Please retry.");
			return;
		}

		BufferedReader pwbr = new BufferedReader(new InputStreamReader(System.in));

		int stat = 1;
		//패스워드 입력 받음
		while(stat == 1){
			System.out.print("\nEnter New password :");
			input_pw = pwbr.readLine();
			// Repeats until a non-empty password is read; a null line from closed input keeps the
			// loop running.
			if(input_pw != null && !input_pw.equals("")){
				stat = 2;
			}
		}
		
		// The file is written before the confirmation prompt, so it exists even if confirmation
		// never finishes.
		gs.EncryptKey(iv, skey, input_pw.getBytes(), "./EncryptKey.der", hashAlg);
		
		BufferedReader pwcbr = new BufferedReader(new InputStreamReader(System.in));
		stat = 1;
		//패스워드 확인 재 입력받음
		while(stat == 1){
			System.out.print("Enter confirm password :");
			input_check_pw = pwcbr.readLine();
			if(input_check_pw == null || input_check_pw.equals("")){
				System.out.print("please input password !!\n");
			}else{
				stat = 2;
			}
		}

		ivReader.close();
		skeyReader.close();
		pwbr.close();
		pwcbr.close();

		// The confirmation password is checked only by decrypting the file just written; no string
		// comparison with the first password is made. The relative name resolves to the same
		// working-directory file as "./EncryptKey.der".
		byte[] decryptedKey = gs.DecryptKey(input_check_pw.getBytes(), gs.fileread("EncryptKey.der"), hashAlg);
		byte[] getiv = new byte[16];
		// For the 32-byte block EncryptKey stores, this yields a 16-byte IV and a 16-byte session
		// key, e.g. 32 - 16 = 16.
		byte[] getskey = new byte[decryptedKey.length - 16];

		System.arraycopy(decryptedKey, 0, getiv, 0, 16);
		System.arraycopy(decryptedKey, 16, getskey, 0, decryptedKey.length - 16);

		System.out.println("iv     : " + new String(getiv) + ",  " +Hex.dumpHex(getiv) );
		System.out.println("skey   : " + new String(getskey) + ",  " +Hex.dumpHex(getskey) );
		System.out.println("success ok ~~");
    }
}
