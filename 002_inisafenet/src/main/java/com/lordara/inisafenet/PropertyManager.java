/*
 * Loads a properties file into shared static fields and keeps it current. The first getInstance
 * checks that the file exists and starts a daemon PropertyLoader thread, which reloads the file
 * whenever its modification time grows and then sleeps for reloadTime. The getters wait on the
 * access flag so that early callers see the first load.
 */
package com.lordara.inisafenet;

import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.inibase.misc.SystemEnvProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertyManager {

	private static PropertyManager propMgr=null;
	
	private static File file;
	/**
	 * Replaced after each load by PropertyReloadTime, in milliseconds.
	 */
	private static long reloadTime=60*60*1000; //1시간
	/**
	 * Starts at -1 so the first check always loads, since File.lastModified never returns less
	 * than zero.
	 */
	private static long lastModifiedTime = -1;
	private static Properties propNet;
	private static SystemEnvProperties sysPropNet=null;
	
	private static boolean isAndroid = false;
	
	/**
	 * False while a load runs and true after each load attempt, even a failed one.
	 */
	private static boolean access = false;

	/**
	 * aNet 설정 값이 지정된 파일 위치 받음
	 * @param	<b>path</b> -	aNet 환경설정 파일 위치
	 */
	private PropertyManager(String path) throws Exception{
		init(path);
	}

	private PropertyManager(String path, boolean isAndroid) throws Exception{
		this.isAndroid = isAndroid;
		init(path);
	}
	
	private void init(String path) throws Exception {
		file=new File(path);

		if(file.isFile() && file.exists() == true){ 
			PropertyLoader reload=new PropertyLoader(this);
			reload.setDaemon(true);
			reload.start();
		}else{
			System.out.println("INISAFENet.properties 파일이 존재하지 않습니다.");
			throw new Exception("INISAFENet.properties 파일이 존재하지 않습니다.");
		}
	}
	
	/**
	 * aNet 설정 값을 읽어들이는 인스턴스 생성
	 * @param	<b>path</b> -	aNet 환경설정 파일 위치
	 */
	public static PropertyManager getInstance(String path) throws Exception{
		// Only the first call creates the instance; later calls ignore path.
		if( propMgr == null) propMgr=new PropertyManager(path);
		return propMgr;
	}

	/**
	 * aNet 설정 값을 읽어들이는 인스턴스 생성
	 * @param	<b>path</b> -	aNet 환경설정 파일 위치
	 */
	public static PropertyManager getInstance(String path, boolean isAndroid) throws Exception{
		if( propMgr == null) propMgr=new PropertyManager(path, isAndroid);
		return propMgr;
	}
	
  /**
   * Polls every 100 ms at most 50 times, so callers wait about 5 seconds at most. An interrupt
   * ends the wait silently, and the result may still be null.
   */
  private void checkIngState(){
    if(access == false){
      int count = 0;
      
      try {
        do {
          count++;
          Thread.sleep(100);
        } while (!access && count < 50);
      } catch (InterruptedException e) {}
    }
  }

	/**
	 * 시스템 설정 값을 Properties 객체로 리턴
	 */
	public Properties getProperties(){
	  checkIngState();
		return propNet;
	}
	
	/**
	 * 시스템 설정 값을 SystemEnvProperties 객체로 리턴
	 */
	public SystemEnvProperties getSystemProperties(){
	  checkIngState();
		return sysPropNet;
	}

	private static class PropertyLoader extends Thread{
		private final PropertyManager manager;

		private PropertyLoader(PropertyManager manager){
			this.manager = manager;
		}

		public void run(){
			try{
				do{ 
					long time= file.lastModified();
					if(lastModifiedTime < time){
						readProperty();
						// Set even when readProperty failed, so a broken file is retried only
						// after it changes again.
						lastModifiedTime=time;
					}
					Thread.sleep(reloadTime);
				}while(Thread.interrupted() == false);

			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		
		private void readProperty(){
		  FileInputStream fis = null;
			try{
			  access = false;
			  
	      fis=new FileInputStream(file);
	      
				Properties prop=new Properties();
				prop.load(fis);
				// If loading fails before this line, the previous Properties stay in place.
				propNet=prop;
				
				if( isAndroid == false)	PropertyConfigurator.configure(propNet);

				sysPropNet=new SystemEnvProperties(file);
				try {
					// An unparsable value falls back to one hour; the sleep right after this load
					// already uses the new interval.
					reloadTime = Long.parseLong(propNet.getProperty("PropertyReloadTime","3600000"));
				} catch (Exception e) {
					reloadTime = 60*60*1000; //1시간
				}

			}catch(Exception e){
			  e.printStackTrace();
			}finally{
			  access = true;
				try {
          if(fis != null) fis.close();
        } catch (IOException ie) {
        }
			}
		}
	}

}
