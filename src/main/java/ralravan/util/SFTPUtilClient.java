/*
 * Uploads local files to an SFTP server through JSch. A caller sets host, port, credentials and
 * options through a constructor or the setters, then calls sendFiles, which opens a session and an
 * sftp channel, optionally changes the remote directory, and puts either one file or each regular
 * file of a directory into the remote working directory. After each upload, the local copy is
 * deleted (option "d") or moved into a rename directory (three-argument form), and the connection
 * is closed in a finally block. main merges sftputilclient.cfg over written defaults and runs one
 * upload. connect is a separate probe that only lists the remote login directory. The session and
 * channel fields are replaced by every connect or sendFiles call on the instance.
 */
package ralravan.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SFTPUtilClient {

	private static Log log = LogFactory.getLog(SFTPUtilClient.class.getName());
    /**
     * Static, so it is shared by all instances and replaced by every constructor; sendFiles and
     * the error paths use it only for the timestamp prefix of log lines.
     */
    private static GetDate gt;

	/**
	 * Created once per instance and reused by every connection, so setKnownHosts on it is called
	 * again before each getSession.
	 */
	private JSch jsch;
	/**
	 * Hold the current connection; each connect or sendFiles call overwrites them, and the finally
	 * block of sendFiles reads channelSftp to decide whether to disconnect.
	 */
	private Session session;
	private Channel channel;
	private ChannelSftp channelSftp;

	private String strictHostKeyChecking = "yes"; // yes|no
	/**
	 * The known-hosts file that server keys are checked against (JSch reads "~" as the user's
	 * home); a missing file knows no host.
	 */
	private String knownHosts = "~/.ssh/known_hosts";
	/**
	 * Filled from the "os.name" system property in both constructors; the setter can replace it.
	 */
	private String operatingSystem; 
	private int connectionTimeout = 0; //session connection timeout in milliseconds
	private String mode = "OVERWRITE"; // OVERWRITE, RESUME, APPEND
	/**
	 * Only setMode changes this value. Until setMode is called, put() receives OVERWRITE whatever the
	 * mode string says.
	 */
	private int ChannelSftpMode = ChannelSftp.OVERWRITE;
	/**
	 * Used by sendFiles through their getters; the no-argument constructor leaves server, user and
	 * password null, so the setters must fill them first.
	 */
	private String ftpServer;
	private int ftpPort = 22;
	private String ftpUserName;
	private String ftpPassword;
	private String ftpFileOption = "n"; // d, n
	
	/**
	 * Leaves port 22, OVERWRITE mode and file option "n" from the field initialisers.
	 */
	public SFTPUtilClient() {
        gt = new GetDate();
		jsch = new JSch();
		operatingSystem = System.getProperty("os.name");
	}
	
	/**
	 * The option is stored as given; only the exact string "d" makes the two-argument sendFiles
	 * delete uploaded files.
	 */
	public SFTPUtilClient(String ip, int port, String userName, String password, String ftp_file_Option) {
        gt = new GetDate();
		jsch = new JSch();
		operatingSystem = System.getProperty("os.name");
		ftpServer = ip;
		ftpPort = port;
		ftpUserName = userName;
		ftpPassword = password;
		ftpFileOption = ftp_file_Option;
	}
	
	/**
	 * Uses the host, user, password and port declared just below, or those of sftputilclient.cfg
	 * (with its knownHosts), not the instance fields. It
	 * prints the protocol version and a long listing of the remote login directory to stdout, then
	 * disconnects. Errors are printed, not thrown.
	 */
	public void connect() {
	  String host="203.0.113.10";
	  String user="sftpuser";
	  String password="PASSWORD_PLACEHOLDER";
	  int port=22;
	  // A key present in the file wins over the written value; a missing file yields empty
	  // settings, so the written values stand.
	  Properties settings = settings();
	  host = settings.getProperty("host", host);
	  user = settings.getProperty("user", user);
	  password = settings.getProperty("password", password);
	  // This parse sits outside the try, so a non-numeric "port" value throws
	  // NumberFormatException out of connect instead of being printed.
	  port = Integer.parseInt(settings.getProperty("port", "" + port));
	  try {
	    jsch.setKnownHosts(settings.getProperty("knownHosts", knownHosts));
	    session = jsch.getSession(user, host, port);
	    // Only "yes" or "no" are passed to the session; any other value leaves the session's own
	    // default in force.
	    if (strictHostKeyChecking.equals("yes")
	        || strictHostKeyChecking.equals("no")) {
	      Properties config = new Properties();
	      config.put("StrictHostKeyChecking", strictHostKeyChecking);
	      session.setConfig(config);
	    }
	    session.setPassword(password);
	    // No timeout is set here, unlike sendFiles, so connectionTimeout has no effect on this
	    // method.
	    session.connect();
	    channel =session.openChannel("sftp");
	    channel.connect();
	    channelSftp = (ChannelSftp)channel;
	    InputStream in = System.in;
	    PrintStream out = System.out;
	    String cmd = "get";
	    String p1 = "";
	    String p2 = ".";
	    System.out.println("SFTP protocol version " + channelSftp.version());
	    // ls returns a raw Vector; the instanceof check keeps only directory entries before
	    // printing their long form.
	    Vector vv = channelSftp.ls(".");
	    if(vv!=null) {
	      for(int ii=0; ii<vv.size();ii++) {
		Object obj = vv.elementAt(ii);
		if(obj instanceof ChannelSftp.LsEntry) {
		  System.out.println(((ChannelSftp.LsEntry)obj).getLongname());
		}
	      }
	    }
	    channelSftp.disconnect();
	    session.disconnect();
	  } catch(SftpException e) {
	    System.out.println(e.toString());    
	  } catch(JSchException j) {
	    System.out.println(j);    
	  } catch(Exception e){
	    System.out.print(e);
	  }
	}
	
	/**
	 * Uploads one file, or every file directly inside a directory, to ftpRemoteDirectory. Files
	 * are deleted locally only when ftpFileOption is "d". Failures are only logged, so the caller
	 * gets no exception and no result.
	 */
	public void sendFiles(String ftpRemoteDirectory, String localDirectory) {
		// Stays null unless the strict-host-key value is "yes" or "no".
		Properties config = null;
		String channelType = "sftp";

		File localFile;
		try {
			// The path may name a single file or a directory; the branches below choose the upload
			// form.
			localFile = new File(localDirectory);
			if (!localFile.exists()) {
                log.error(gt.getDateTime()+"|Local file: "+localDirectory
						+" does not exist!");
				return;
			} else {
                log.debug(gt.getDateTime()+"|Local file: "+localDirectory
						+" located!");
			}

            log.info(gt.getDateTime()+"|Connecting to SFTP server: @"
					+ getFtpServer() + ":" + getFtpPort() + " user: "
					+ getFtpUserName());

			// Set before getSession so the host key received during session.connect is checked
			// against this file.
			jsch.setKnownHosts(getKnownHosts());
			session = jsch.getSession(getFtpUserName(), getFtpServer(),
					getFtpPort());
			if (strictHostKeyChecking.equals("yes")
					|| strictHostKeyChecking.equals("no")) {
				config = new Properties();
				config.put("StrictHostKeyChecking", strictHostKeyChecking);
				session.setConfig(config);
			}
			session.setPassword(getFtpPassword());
			// connectionTimeout is in milliseconds and defaults to 0.
			session.setTimeout(getConnectionTimeout());
			session.connect();

			channel = session.openChannel(channelType);
			channel.connect();
			channelSftp = (ChannelSftp) channel;

            log.info(gt.getDateTime()+"|SFTP protocol version: "
					+ channelSftp.version() + "|Home directory: "
					+ channelSftp.getHome());

			// A null or blank directory skips cd, so files land in the directory the server starts
			// the session in.
			if (ftpRemoteDirectory != null
					&& ftpRemoteDirectory.trim().length() > 0) {
                log.info(gt.getDateTime()+"|Changing to FTP remote dir: "
						+ ftpRemoteDirectory);
				channelSftp.cd(ftpRemoteDirectory);
			}

            log.debug(gt.getDateTime()+"|Current working dir: "
					+ channelSftp.pwd());
			
			//handle to delete local files
			boolean retValue = false;
			
			// Only the top level is sent: subdirectories are skipped, not descended into. If
			// listFiles returns null, the loop throws NullPointerException, which the generic
			// catch logs.
			if (localFile.isDirectory()) {
				File dir = new File(localDirectory);
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory())
						continue;
                    log
							.info(gt.getDateTime()+"|Uploading local file: "
									+ files[i].getName() + "; Size: "
									+ files[i].length() + " bytes to "
									+ getFtpServer() + ":" + channelSftp.pwd()
									+ " ...");
					// Empty files are not uploaded, yet they still reach the delete step; for
					// example, with option "d", a 10-byte a.txt is uploaded and removed while a
					// 0-byte b.txt is just removed.
					if (files[i].length() > 0) {
						// The destination is the remote working directory, so the remote file
						// keeps the local name; ChannelSftpMode picks overwrite, resume or append,
						// and null means no progress monitor.
						channelSftp.put(files[i].getPath(), channelSftp.pwd(), null,
								ChannelSftpMode);
                        log.info(gt.getDateTime()+"|Uploaded local file: "
								+ files[i].getName());
					} else {
                        log.info(gt.getDateTime()+"|file: " + files[i].getName()
								+ "; Size: " + files[i].length()
								+ "; skipping ...");
					}
					
					// The comparison is case-sensitive and a null option throws
					// NullPointerException, which ends up in the generic catch.
					if (getFtpFileOption().equals("d")) {
						log.info("Deleting " + files[i].getName()
								+ " ...");
						retValue = files[i].delete();
						if (!retValue) {
                            log
									.error(gt.getDateTime()+"|Unable to delete local file: "
											+ files[i].getName()
											+ "; files.delete() returned false.");
						}
					}
				}
			} else if (localFile.isFile()) {
                log.info(gt.getDateTime()+"|Uploading local file: "
						+ localDirectory + "; Size: " + localFile.length()
						+ " bytes to " + getFtpServer() + ":" + channelSftp.pwd()
						+ " ...");
				channelSftp.put(localDirectory, channelSftp.pwd(), null,
						ChannelSftpMode);
                log.info(gt.getDateTime()+"|Uploaded local file: "
						+ localDirectory);
				
				if (getFtpFileOption().equals("d")) {
					log.info("Deleting " + localDirectory
							+ " ...");
					retValue = localFile.delete();
					if (!retValue) {
                        log
								.error(gt.getDateTime()+"|Unable to delete local file: "
										+ localDirectory
										+ "; files.delete() returned false.");
					}
				}
			} else {
				// Reached for a path that exists but is neither a regular file nor a directory;
				// the exception is caught just below and only logged.
				throw new Exception(gt.getDateTime()+"|Upload of "
						+ localFile.getAbsolutePath() + File.separatorChar
						+ localFile.getName() + " to " + getFtpServer()
						+ ":" + channelSftp.pwd() + " failed! UNKNOWN FILE TYPE!");
			}

		} catch (IOException ie) {
			ie.printStackTrace();
            log.error(gt.getDateTime()+"|" + ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
            log.error(gt.getDateTime()+"|" + e.toString());
		} finally {
			// Both the channel and the session are closed only when the channel is still
			// connected.
			if (channelSftp != null && channelSftp.isConnected()) {
                log.info(gt.getDateTime()+"|Disconnecting from "
						+ getFtpServer() + " ...");
				channelSftp.disconnect();
				session.disconnect();
			}
		}

	}
	
	/**
	 * Connects and uploads exactly like the two-argument form, but every handled local file is
	 * then moved into renameDirectory, whatever ftpFileOption holds.
	 */
	public void sendFiles(String ftpRemoteDirectory, String localDirectory, String renameDirectory) {
		Properties config = null;
		String channelType = "sftp";

		File localFile;
		try {
			localFile = new File(localDirectory);
			if (!localFile.exists()) {
                log.error(gt.getDateTime()+"|Local file: "+localDirectory
						+" does not exist!");
				return;
			} else {
                log.debug(gt.getDateTime()+"|Local file: "+localDirectory
						+" located!");
			}

            log.info(gt.getDateTime()+"|Connecting to SFTP server: @"
					+ getFtpServer() + ":" + getFtpPort() + " user: "
					+ getFtpUserName());

			jsch.setKnownHosts(getKnownHosts());
			session = jsch.getSession(getFtpUserName(), getFtpServer(),
					getFtpPort());
			if (strictHostKeyChecking.equals("yes")
					|| strictHostKeyChecking.equals("no")) {
				config = new Properties();
				config.put("StrictHostKeyChecking", strictHostKeyChecking);
				session.setConfig(config);
			}
			session.setPassword(getFtpPassword());
			session.setTimeout(getConnectionTimeout());
			session.connect();

			channel = session.openChannel(channelType);
			channel.connect();
			channelSftp = (ChannelSftp) channel;

            // Logged at debug level here, where the two-argument form logs it at info.
            log.debug(gt.getDateTime()+"|SFTP protocol version: "
					+ channelSftp.version() + "|Home directory: "
					+ channelSftp.getHome());

			if (ftpRemoteDirectory != null
					&& ftpRemoteDirectory.trim().length() > 0) {
                log.info(gt.getDateTime()+"|Changing to FTP remote dir: "
						+ ftpRemoteDirectory);
				channelSftp.cd(ftpRemoteDirectory);
			}

            log.debug(gt.getDateTime()+"|Current working dir: "
					+ channelSftp.pwd());
			
			boolean retValue = false;
			
			if (localFile.isDirectory()) {
				File dir = new File(localDirectory);
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory())
						continue;
                    log
							.info(gt.getDateTime()+"|Uploading local file: "
									+ files[i].getName() + "; Size: "
									+ files[i].length() + " bytes to "
									+ getFtpServer() + ":" + channelSftp.pwd()
									+ " ...");
					if (files[i].length() > 0) {
						channelSftp.put(files[i].getPath(), channelSftp.pwd(), null,
								ChannelSftpMode);
                        log.info(gt.getDateTime()+"|Uploaded local file: "
								+ files[i].getName());
					} else {
                        log.info(gt.getDateTime()+"|file: " + files[i].getName()
								+ "; Size: " + files[i].length()
								+ "; skipping ...");
						retValue= true;
					}
					
					// The target is the rename directory plus the file name; for example, "/done"
					// and "a.csv" give "/done/a.csv". Empty files skipped above are moved too.
					File renameFile = new File(renameDirectory + File.separatorChar+files[i].getName());
                    log.debug(gt.getDateTime()+"|Moving " + files[i].getName() + " to " + renameDirectory + " ...");
					// renameTo reports failure by returning false rather than throwing, so a
					// failed move is only logged and the file stays where it was.
					retValue = files[i].renameTo(renameFile);
					if (!retValue) {
                        log.error(gt.getDateTime()+"|Unable to move local file: "
								+ files[i].getName()
								+ "; files.renameFile() returned false.");
					}
				}
			} else if (localFile.isFile()) {
                log.info(gt.getDateTime()+"|Uploading local file: "
						+ localDirectory + "; Size: " + localFile.length()
						+ " bytes to " + getFtpServer() + ":" + channelSftp.pwd()
						+ " ...");
				channelSftp.put(localDirectory, channelSftp.pwd(), null,
						ChannelSftpMode);
                log.info(gt.getDateTime()+"|Uploaded local file: "
						+ localDirectory);
				
				// The single-file case builds its target from the file name only, so any
				// directories in localDirectory are dropped from the moved name.
				File renameFile = new File(renameDirectory + File.separatorChar+localFile.getName());
                log.debug(gt.getDateTime()+"|Moving " + localFile.getName() + " to " + renameDirectory + " ...");
				retValue = localFile.renameTo(renameFile);
				if (!retValue) {
                    log.error(gt.getDateTime()+"|Unable to move local file: "
							+ localDirectory
							+ "; files.renameFile() returned false.");
				}
			} else {
				throw new Exception(gt.getDateTime()+"|Upload of "
						+ localFile.getAbsolutePath() + File.separatorChar
						+ localFile.getName() + " to " + getFtpServer()
						+ ":" + channelSftp.pwd() + " failed! UNKNOWN FILE TYPE!");
			}

		} catch (IOException ie) {
			ie.printStackTrace();
            log.error(gt.getDateTime()+"|" + ie.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
            log.error(gt.getDateTime()+"|" + e.toString());
		} finally {
			if (channelSftp != null && channelSftp.isConnected()) {
                log.info(gt.getDateTime()+"|Disconnecting from "
						+ getFtpServer() + " ...");
				channelSftp.disconnect();
				session.disconnect();
			}
		}

	}
	
	/**
	 * Each written value can be replaced by a cfg key: remoteDir, localFile, host, port, user,
	 * password, strictHostKeyChecking or knownHosts.
	 */
	public static void main(String[] args) {
		String remoteDir = "/var/opt/smarttrust/dpa/boma/data/bom/sld";
		String localFile = "pcrf.properties";
		String ftpServer="203.0.113.10";
		int port=22;
		String username="sftpuser";		
		String password="PASSWORD_PLACEHOLDER";
		Properties settings = settings();
		remoteDir = settings.getProperty("remoteDir", remoteDir);
		localFile = settings.getProperty("localFile", localFile);
		ftpServer = settings.getProperty("host", ftpServer);
		// A non-numeric "port" entry throws NumberFormatException and ends main before any
		// connection.
		port = Integer.parseInt(settings.getProperty("port", "" + port));
		username = settings.getProperty("user", username);
		password = settings.getProperty("password", password);
		
		// Option "n" means the uploaded file is kept locally.
		SFTPUtilClient sftp = new SFTPUtilClient(ftpServer, port, username, password,"n");
		// Passing the current value as the default keeps the field unchanged when the key is
		// absent.
		sftp.setStrictHostKeyChecking(settings.getProperty("strictHostKeyChecking", sftp.getStrictHostKeyChecking()));
		sftp.setKnownHosts(settings.getProperty("knownHosts", sftp.getKnownHosts()));
		sftp.sendFiles(remoteDir, localFile);
	}

	/**
	 * The settings in sftputilclient.cfg in the working directory, read by main and connect; a
	 * missing file is logged and leaves the written values in force.
	 */
	private static Properties settings() {
		Properties properties = new Properties();
		// try-with-resources closes the stream whether load succeeds or fails.
		try (FileInputStream confFile = new FileInputStream("sftputilclient.cfg")) {
			properties.load(confFile);
		} catch (IOException e) {
			// Builds its own GetDate because main calls this static method before any constructor
			// has set gt.
			log.error(new GetDate().getDateTime()+"|" + e.toString());
		}
		return properties;
	}

	public String getStrictHostKeyChecking() {
		return strictHostKeyChecking;
	}

	/**
	 * Values other than "yes" or "no" make connect and sendFiles skip the StrictHostKeyChecking
	 * setting.
	 */
	public void setStrictHostKeyChecking(String strictHostKeyChecking) {
		this.strictHostKeyChecking = strictHostKeyChecking;
	}

	public String getKnownHosts() {
		return knownHosts;
	}

	public void setKnownHosts(String knownHosts) {
		this.knownHosts = knownHosts;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Read only by sendFiles, which passes it to Session.setTimeout.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public String getMode() {
		return mode;
	}

	/**
	 * Matching is exact and case-sensitive. An unknown string is stored in mode but leaves
	 * ChannelSftpMode as it was: after setMode("RESUME") then setMode("append"), getMode returns
	 * "append" while put still resumes. A null argument throws NullPointerException after the
	 * assignment.
	 */
	public void setMode(String mode) {
		this.mode = mode;
		if (mode.equals("OVERWRITE")) {
			this.ChannelSftpMode = ChannelSftp.OVERWRITE;
		} else if (mode.equals("RESUME")) {
			this.ChannelSftpMode = ChannelSftp.RESUME;
		} else if (mode.equals("APPEND")) {
			this.ChannelSftpMode = ChannelSftp.APPEND;
		}
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getFtpUserName() {
		return ftpUserName;
	}

	public void setFtpUserName(String ftpUserName) {
		this.ftpUserName = ftpUserName;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public String getFtpFileOption() {
		return ftpFileOption;
	}

	/**
	 * Only the exact value "d" triggers deletion in the two-argument sendFiles; the three-argument
	 * form ignores it.
	 */
	public void setFtpFileOption(String ftpFileOption) {
		this.ftpFileOption = ftpFileOption;
	}
}
