/*
 * Builds and checks an encrypted key file for INISAFE NETWORK. A password is hashed repeatedly to
 * get a SEED key and IV. EncryptKey joins a 16-byte IV and a 16-byte session key into 32 bytes,
 * encrypts them with SEED/CBC/PKCS5Padding and writes the result through filewrite. DecryptKey
 * repeats the same hash chain and reverses the encryption. main reads the inputs from the console,
 * writes ./EncryptKey.der, reads it back with fileread and decrypts it to show that both
 * directions match.
 */
package com.lordara.inisafenet.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.util.FileHandler;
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
 * INISAFE NETWORK Key 암호화 파일 생성기
 *     - EncryptKey.der File 생성
 *     - '<사용자 password><sessionkey/iv><고정 IV><정해진 횟수 만큼의 해쉬(숨겨진 loop!!!)>' 을 통해서 해당 정보를 SEED암호화 시킨다.
 *     
 *
 */
public class GenEncryptedSkey {

    /**
     * Cipher transformation shared by EncryptKey and DecryptKey, so a file decrypts only with the
     * same mode and padding it was written with.
     */
    public static String algName = "SEED/CBC/PKCS5Padding"; 
    private Logger logger = Logger.getLogger(this.getClass());
    
    /**
     * hashing 처리
     * @param msg    
     * @return byte[] : 해쉬 값
     */
    public byte[] hash (byte[] msg) {
        // Digest is fixed to SHA1. Any exception is logged and null is returned instead of being
        // thrown.
        byte[] pbszOut;
        try{
            INIMessageDigest md = new INIMessageDigest();
            pbszOut         = md.doDigest(msg, "SHA1");
            return          pbszOut; 
        }catch(Exception e){
            logger.error("hashAlg: " + "SHA1");
            logger.error(e.getMessage(), e);
        }       
        return null;
    }
    
    /**
     * hashing 처리
     * @param msg    
     * @return byte[] : 해쉬 값
     */
    public byte[] hash (byte[] msg, String hashAlg) {
        byte[] pbszOut;
        try{
            // Same as the SHA1-only overload, but the algorithm name is passed straight to
            // INIMessageDigest, e.g. "SHA1" or "SHA256" as produced by getHashAlgString.
            logger.debug("hashAlg: " + hashAlg);
            INIMessageDigest md = new INIMessageDigest();
            pbszOut         = md.doDigest(msg, hashAlg);
            return          pbszOut; 
        }catch(Exception e){
            logger.error("hashAlg: " + hashAlg);
            logger.error(e.getMessage(), e);
        }       
        return null;
    }
    
    /**
     * encrypted key 복호화 처리
     * @param password        사용자 password
     * @param enc            encrypted key 파일
     * @return 복호화 처리된 key
     */
    public byte[] DecryptKey (byte[] password, byte[] enc, String hashAlg) throws Exception {
        
        logger.debug("enc: " + Hex.dumpHex(enc));
        
        byte plaintext[] = null;
        byte pbszIn[] = new byte[20]; 
        byte pbszIv[] = new byte[16];
        byte pbszKey[] = new byte[16]; 
        
        // Turns the menu choice ("1"/"2") into a digest name, so callers pass the same raw value
        // given to EncryptKey.
        hashAlg = getHashAlgString(hashAlg);
        
        pbszIn = hash(password, hashAlg);
        
        // Same chain as EncryptKey: pbszIn starts as H(password). At i=10 it holds H^10(password),
        // which becomes the IV. After i=19 pbszKey is H^20(password). pbszIv keeps the 10th digest
        // because pbszIn is rebound to a new array rather than written into.
        for (int i = 1; i < 20; i++) {
             if (i==10)         // 특정한 index 번째에서 key를 iv로 사용한다.
                 pbszIv = pbszIn;
             pbszKey = hash(pbszIn, hashAlg);
             pbszIn = pbszKey;
        }      
        
        INICipher iniCihper = new INICipher();
        // Only the same password and hash choice used at encryption give the same key and IV. For
        // a file from EncryptKey the plaintext is 16 bytes of IV followed by 16 bytes of session
        // key.
        plaintext = iniCihper.Symmetric_decrypt(pbszKey, pbszIv, algName, "SEED", enc);
        
        return plaintext;
    }
    
    /**
     * byte file read
     * @param filepath
     * @return byte[] 
     * @throws IOException
     */
    public byte[] fileread(String filepath) throws IOException { 
        
        // Reads the whole file into memory. A missing or unreadable path throws the IOException to
        // the caller.
        logger.debug("filepath: " + filepath);
        
        File file = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream baos = null;
        int bytesRead = 0;
        byte[] buf = new byte[1024];
        
        file = new File(filepath);

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            baos = new ByteArrayOutputStream();
         
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of file. A
                // 2500-byte file takes three reads: 1024, 1024 and 452.
                while ((bytesRead = bis.read(buf, 0, 1024)) != -1) {
                   baos.write(buf, 0, bytesRead);
                   baos.flush();
                }
         
        } finally {
            // Each close is wrapped on its own so that one failure does not skip the others.
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
            // afterwards.
            try { if (bis != null) bis.close(); } catch (Exception ex) {}
            try { if (fis != null) fis.close(); } catch (Exception ex) {}
            try { if (baos != null) baos.close();} catch (Exception ex) {}
        }
        return baos.toByteArray();
        
    }
    
    /**
     * byte file write 
     * @param filepath
     * @param enc
     * @return boolean
     * @throws IOException
     */
    public boolean filewrite(String filepath, byte[] enc) throws IOException {
        
        // Writes enc to filepath and returns true only if no exception occurred. An existing file
        // is replaced, because FileOutputStream opens it without append.
        logger.debug("filepath: " + filepath);
        logger.debug("enc: " +  Hex.dumpHex(enc));
        
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ByteArrayInputStream bais = null;
        int bytesRead = 0;
        
        file = new File(filepath);

        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bais = new ByteArrayInputStream(enc);
         
                // The ByteArrayInputStream wraps enc and reads back into that same array, so each
                // pass writes the bytes that were just read.
                while ((bytesRead = bais.read(enc)) != -1) {
                    bos.write(enc, 0, bytesRead);
                }
            bos.flush();
                
            bais.close();
           
        }catch (Exception e) {
            logger.error("filePaht: " + filepath);
            logger.error("enc: " + Hex.dumpHex(enc));
            logger.error(e.getMessage(), e);
            // The error is logged with the path and data, then rethrown so the caller still sees
            // the failure.
            throw e;
        } finally {
            try { if (bos != null) bos.close(); } catch (Exception ex) {}
            try { if (fos != null) fos.close(); } catch (Exception ex) {}
            try { if (bais != null) bais.close();} catch (Exception ex) {}
        }
        
        return true;
    }
    
    /**
     * encrypted key 생성
     * @param p_iv              Skey의 변형된 값의 IV
     * @param sessionkey        Skey 원본값
     * @param password          사용자 password
     * @param filepath          encrypted key 파일 path (ex:  ./EncryptKey.der )
     * @return boolean
     * @throws Exception
     */
    public boolean EncryptKey (byte[] p_iv, byte[] sessionkey, byte[] password, String filepath, String hashAlg) throws Exception {
        
        // Derives the key and IV from the password in the same way as DecryptKey, then encrypts IV
        // plus session key and writes the result to filepath.
        logger.debug("p_iv" + Hex.dumpHex(p_iv));
        logger.debug("filepaht: " + filepath);
        
        byte pbszIn[] = new byte[20]; 
        byte pbszIv[] = new byte[16];
        byte pbszKey[] = new byte[16]; 
        
        // Layout of the plaintext: bytes 0-15 hold the IV and bytes 16-31 the session key. With
        // PKCS5 padding a 32-byte input gains a full 16-byte block, giving 48 bytes of ciphertext.
        byte[] MasterKey = new byte[32];        // iv 16byte + sessionkey 16byte
        
        hashAlg = getHashAlgString(hashAlg);
        pbszIn = hash(password, hashAlg);
        
        /* 
         *  예외사항 : p_iv 가 16byte 미만인 경우,
         *  기본 결정된 값으로 대체 한다. ( ==> "INISAFE NETWORK." 값 )
        */
        if (p_iv.length < 16) {
            // The replacement text is 16 ASCII characters, so the copy into MasterKey below always
            // has enough bytes.
            p_iv = new String("INISAFE NETWORK.").getBytes();
        }
        
        // The loop must match DecryptKey exactly in the index used for the IV (10) and the count
        // (up to 19), or the written file cannot be decrypted.
        for (int i = 1; i < 20; i++) {
             if (i==10)         // 특정한 index 번째에서 key를 iv로 사용한다.
                 pbszIv = pbszIn;
             pbszKey = hash(pbszIn, hashAlg);
             pbszIn = pbszKey;
        }              
        
        // Only the first 16 bytes of p_iv are kept, so a longer IV is cut short.
        System.arraycopy(p_iv, 0, MasterKey, 0, 16);
        // sessionkey needs at least 16 bytes or arraycopy throws IndexOutOfBoundsException. Any
        // bytes beyond 16 are dropped.
        System.arraycopy(sessionkey, 0, MasterKey, 16, 16);
        
        INICipher iniCihper = new INICipher();
        return filewrite(filepath, iniCihper.Symmetric_encrypt(pbszKey, pbszIv, algName, "SEED", MasterKey));
    }
    
    public String getHashAlgString(String type){
        // "2" selects SHA256 and any other value falls back to SHA1. A null type throws
        // NullPointerException from equals.
        String hashString = "";
        if(type.equals("2")){
            hashString = "SHA256";
        }else{
            hashString = "SHA1";
        }
        return hashString;
    }

    /**
     * SKEYENC 테스트
     * check : 1) EncryptKey 생성 함수
     *         2) DecryptKey 복호화 함수 
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        
        GenEncryptedSkey gs = new GenEncryptedSkey();
        
        byte[] iv = null;
        byte[] skey = null;
        
        String input_iv = "";
        String input_skey = "";
        String input_pw = "";
        String input_check_pw = "";
        
        String type = "";
        String hashAlg = "";
        
        BufferedReader inputReader = null;

        System.out.println("Please select key/iv type.");
        System.out.println("[1] : String");
        System.out.println("[2] : HEXString");
        System.out.println("[3] : FILE");
        System.out.print(">>");
        
        // A single reader serves every prompt in order: key type, hash choice, IV, skey, password,
        // then the confirm password.
        inputReader = new BufferedReader(new InputStreamReader(System.in));
        type = inputReader.readLine();
        
        System.out.println("Please select hash algorithm.");
        System.out.println("[1] : SHA1");
        System.out.println("[2] : SHA256");
        System.out.print(">>");
        
        // The raw choice is kept and passed on; EncryptKey and DecryptKey map it through
        // getHashAlgString.
        hashAlg  = inputReader.readLine();
        
        if (type.equals("1")) {

            System.out.println("\n< iv > Input the 16 chracter of the number,\n       If your value is wrong, default value will be default values. \n");
            System.out.print("Enter New iv :");
            input_iv = inputReader.readLine();

            System.out.println("\n< skey > Input the 16 chracter of the number,\n         If your value is wrong, default value will be random values.\n");
            int skeyState = 1;
            while (skeyState == 1) {
                System.out.print("Enter New skey :");
                input_skey = inputReader.readLine();
                // The IV is not checked here, because EncryptKey replaces a short IV itself. The
                // skey is asked for again until it has at least 16 characters.
                if (input_skey == null || input_skey.equals("") || input_skey.length() < 16) {
                    System.out.print("please input 16 byte skey !!\n");
                } else {
                    skeyState = 2;
                }
            }

            // Converted with the platform default charset.
            iv = input_iv.getBytes();
            skey = input_skey.getBytes();

        } else if (type.equals("2")) {

            System.out.println("\n< iv > Input the HexString Type, \n       If your value is wrong, default value will be default values. \n");
            System.out.print("Enter New iv :");
            input_iv = inputReader.readLine();
            // Hex input is parsed into raw bytes, so 32 hex digits give the 16 bytes needed.
            iv = Hex.parseHexaString(input_iv);
            System.out.println(">>>>>>>>>>> " + iv.length);

            System.out.println("\n< skey > Input the HexString Type,\n         If your value is wrong, default value will be random values.\n");
            int skeyState = 1;
            while (skeyState == 1) {
                System.out.print("Enter New skey :");
                input_skey = inputReader.readLine();
                skey = Hex.parseHexaString(input_skey);
                if (input_skey == null || input_skey.equals("") || skey.length < 16) {
                    System.out.print("please input 16 byte skey !!\n");
                } else {
                    skeyState = 2;
                }
            }

        } else if (type.equals("3")) {
            
            System.out.println("\n< iv > Input the IV File Path. ex : d:/iv.bat ");
            System.out.print("Enter iv File Path :");
            input_iv  = inputReader.readLine();  
            // In file mode the IV and skey are the raw contents of the given files.
            iv = FileHandler.readFile(input_iv);
            
            System.out.println("\n< skey > Input the Skey File Path. ex : d:/key.bat ");
            int skeyState = 1;
            while(skeyState == 1){
                System.out.print("Enter skey File Path :");       
                input_skey = inputReader.readLine();  
                skey = FileHandler.readFile(input_skey);
                // Unlike the IV, the skey must be at least 16 bytes long, or it is asked for
                // again.
                if(input_skey == null || input_skey.equals("") || skey.length < 16) 
                    System.out.print("please input 16 byte skey !!\n");
                else 
                    skeyState = 2;
            }
       }else{
           // Any type other than 1, 2 or 3 ends the program before a password is requested or a
           // file is written.
           System.out.println("\n"+type+" is wrong key, iv type. Please retry.");
           return;
       }

        // 2.
        int pwState = 1;
        // An empty password prompts again without a message.
        while (pwState == 1) {
            System.out.print("\nEnter New password :");
            input_pw = inputReader.readLine();
            if (input_pw == null || input_pw.equals("")) {
            } else {
                pwState = 2;
            }
        }

    
        // The file name is relative to the working directory, the same location that
        // fileread("EncryptKey.der") opens below.
        gs.EncryptKey(iv, skey, input_pw.getBytes(), "./EncryptKey.der", hashAlg);      // encrypted key 생성 및 EncryptKey.der 파일 생성
        
        
        // ===================================================================================================
        //  여기부터 Decrypt 가 잘되는지 체크를 위한 내용이다.
        //   단계 :
        //       1. 생성된 EncryptKey.der(encrypted key) 를 DecrypKey를 통해서 복호화를 진행한다. 
        //       2. 복호화시에는    EncryptKey.der(encrypted key)파일, 사용자 password 가 필요하다. 
        //       3. 사용자 password 는 EncryptKey.der 를 생성시 사용된 password 와 동일하여야 한다. 
        //
        
        // 3.
        int checkState = 1;
        // The confirm password is entered separately and never compared with the first one. A
        // different value simply yields a different key and IV in DecryptKey.
        while(checkState == 1){
            System.out.print("Enter confirm password :");       
            input_check_pw = inputReader.readLine();
            if(input_check_pw == null || input_check_pw.equals("")) 
                System.out.print("please input password !!\n");
            else
                checkState = 2;
        }
        
        
        // The reader is closed here because all console input has been read.
        inputReader.close();
        
        // Decrypts with the same raw hash choice used for encryption, so both sides derive the
        // same digest.
        byte[] decrypted = gs.DecryptKey(input_check_pw.getBytes(), gs.fileread("EncryptKey.der"), hashAlg);   // DecryptKey 복호화 
        
        byte[] getiv = new byte[16];
        // For a file made by EncryptKey, decrypted has 32 bytes, so getskey gets 32 - 16 = 16
        // bytes.
        byte[] getskey = new byte[decrypted.length - 16];                                   // 항상 32값.. 16은 iv 16은 skey
        
        // Splits the plaintext using the layout built in EncryptKey: the IV first, then the
        // session key.
        System.arraycopy(decrypted, 0, getiv, 0, 16);
        System.arraycopy(decrypted, 16, getskey, 0, (decrypted.length) - 16);
        
        System.out.println("iv     : " + new String(getiv) + ",  " + Hex.dumpHex(getiv));
        System.out.println("skey   : " + new String(getskey) + ",  " + Hex.dumpHex(getskey));
               
        System.out.println("success ok ~~");
    }

}
