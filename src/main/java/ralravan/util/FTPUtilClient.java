/*
 * Moves files between a local path and a remote FTP or FTPS directory using Apache Commons Net. A
 * constructor fixes the server, credentials, transfer mode and file-disposal option for an
 * instance. Each send_files and receive_files call then runs a whole session on the shared ftp
 * client: connect, check the reply, log in, protect the data channel if the client is FTPS, set
 * the file type, change directory, transfer, log out, and disconnect in a finally block. The
 * secure constructor also connects and logs in at once on port 21. The public transfer methods
 * return an empty string on success, or the caught exception's text on failure, rather than
 * throwing.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPUtilClient {
    private static Log log = LogFactory.getLog(FTPUtilClient.class.getName());
    /**
     * Static, so it is shared by every instance and replaced by each constructor call; its
     * getDateTime() text prefixes nearly every log line and exception message.
     */
    private static GetDate gt;
    /**
     * The client that every transfer method drives. The secure constructor points it at the same
     * object as ftps, which is how protectDataChannel's instanceof check recognises an FTPS
     * session.
     */
    private FTPClient ftp;
    private FTPSClient ftps;
    /**
     * These initial values never survive construction, since both constructors overwrite all five
     * fields from their arguments.
     */
    private String ftpServer = "";
    private String ftpUserName = "promo";
    private String ftpPassword = "changeme";
    /**
     * Only the exact value "bin" selects binary transfers; any other string, including "BIN",
     * selects ASCII.
     */
    private String ftpTransferMode = "bin";
    /**
     * "d" deletes each transferred file (local after upload, remote after download) and "r"
     * renames remote files in the three-argument receive_files; any other value leaves files in
     * place.
     */
    private String ftpFileOption = "n";

    /**
     * Plain-FTP setup: this does no network work, so nothing connects until a transfer method
     * opens its own session.
     */
    public FTPUtilClient (String p_ftpServer, String p_ftpUserName, String p_ftpPassword, String p_ftpTransferMode, String p_ftpFileOption) {
        gt =new GetDate();
        ftp = new FTPClient();
        ftpServer = p_ftpServer;
        ftpUserName = p_ftpUserName;
        ftpPassword = p_ftpPassword;
        ftpTransferMode = p_ftpTransferMode;
        ftpFileOption = p_ftpFileOption;
    }

    /**
     * FTPS setup that also connects and logs in at once. p_secureProtocol must not be null,
     * because equals is called on it.
     */
    public FTPUtilClient (String p_ftpServer, String p_ftpUserName, String p_ftpPassword, String p_ftpTransferMode, String p_ftpFileOption, String p_secureProtocol) {
        // Fixed at "none", so of the three trust-manager branches below only the last one can run.
        String trustmgr = "none";        
        gt =new GetDate();
        ftpServer = p_ftpServer;
        ftpUserName = p_ftpUserName;
        ftpPassword = p_ftpPassword;
        ftpTransferMode = p_ftpTransferMode;
        ftpFileOption = p_ftpFileOption;
        // "true"/"false" select implicit mode; otherwise "protocol[,implicit]"
        if (p_secureProtocol.equals("true")) {
        	ftps = new FTPSClient (true);
        } else if (p_secureProtocol.equals("false")) {
        	ftps = new FTPSClient (false);
        } else {
        	// One element means a bare protocol name in implicit mode, e.g. "SSL" gives
        	// FTPSClient("SSL", true); "TLS,false" gives explicit TLS. Boolean.parseBoolean reads
        	// any text other than "true" (ignoring case) as false. The raw spec is also echoed to
        	// standard output.
        	String[] prot = p_secureProtocol.split(",");System.out.println(p_secureProtocol);
        	if (prot.length == 1) {
        		ftps = new FTPSClient(p_secureProtocol, true);
        	} else {
        		ftps = new FTPSClient(prot[0],Boolean.parseBoolean(prot[1]));
        	}
        }
        if ("all".equals(trustmgr)) {
            ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
        } else if ("valid".equals(trustmgr)) {
            ftps.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
        } else if ("none".equals(trustmgr)) {
            // With trustmgr fixed at "none", this is the branch that runs, passing null to
            // setTrustManager.
            ftps.setTrustManager(null);
        }
        // From here ftp and ftps name the same object, so the transfer methods use this FTPS
        // client.
        ftp = ftps;

        // Every failure here, whether refused connection, failed login or I/O error, is caught and
        // only printed. The constructor therefore always returns an object, and later transfer
        // calls reconnect on their own.
        try {
            // Port 21 is given explicitly, whereas the transfer methods call connect with the
            // client's default port.
            ftps.connect(p_ftpServer, 21);

            int reply = ftp.getReplyCode();

            // Positive completion means a 2xx reply code; anything else ends the session before
            // credentials are sent.
            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                log.error(gt.getDateTime() + "|" + "FTP server refused connection.");
                throw new Exception ("Unable to connect to FTP Server " + p_ftpServer);
            }

            log.info(gt.getDateTime() + "|" + "Logging in to FTP Server " + p_ftpServer + " as " + p_ftpUserName + " ...");

            if (!ftp.login(ftpUserName, ftpPassword)) {
                throw new Exception ("Unable to login to FTP Server " + p_ftpServer + " ; username " + p_ftpUserName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends PBSZ 0 and then PROT P, which ask the server to run data connections over the same TLS
     * protection as the control channel. The callers invoke it after login and before any listing
     * or file transfer; a plain FTPClient skips it.
     */
    private void protectDataChannel() throws IOException {
        if (ftp instanceof FTPSClient) {
            ((FTPSClient) ftp).execPBSZ(0);
            ((FTPSClient) ftp).execPROT("P");
        }
    }

    /**
     * Uploads one file, or the regular files at the top level of a directory, into the given
     * remote directory. It returns "" on success or the error text on failure, and it connects
     * afresh on every call.
     */
    public String send_files(String p_ftpRemoteDirectory, String p_localDirectory) {
        boolean retValue;
        String date =  gt.getDateTime();

        try {
            log.info(date + "|" + "Connecting to FTP server: " + ftpServer);
            // The connection is reopened here even if the secure constructor already connected; it
            // uses the client's default port.
            ftp.connect(ftpServer);

            int reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                date = gt.getDateTime();
                log.error(date + "|" + "FTP server refused connection.");
                throw new Exception ("Unable to connect to FTP Server " + ftpServer);
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Logging in to FTP Server " + ftpServer + " as " + ftpUserName + " ...");

            // A rejected login throws, the catch below turns it into the return value, and finally
            // still disconnects.
            if (!ftp.login(ftpUserName, ftpPassword)) {
                throw new Exception ("Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
            }
            // Must follow login and come before setFileType, listing or storeFile, so the data
            // channel is protected for every transfer.
            protectDataChannel();

            date = gt.getDateTime();
            log.info(date + "|" + ftp.getReplyString() + "Remote system is " + ftp.getSystemName());

            if (ftpTransferMode.equals("bin")) {
                ftp.setFileType(ftp.BINARY_FILE_TYPE);
            } else {
                ftp.setFileType(ftp.ASCII_FILE_TYPE);
            }

            // A null or blank remote directory skips the change, so files go to the directory the
            // login left the session in.
            if (p_ftpRemoteDirectory != null && p_ftpRemoteDirectory.trim().length() > 0) {
                date = gt.getDateTime();
                log.info(date + "|" + "Changing to FTP remote dir: " + p_ftpRemoteDirectory);
                ftp.changeWorkingDirectory(p_ftpRemoteDirectory);
                // Success is judged from the server's reply code to the CWD command, not from the
                // boolean the call returns.
                reply = ftp.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new Exception ("Unable to change to working dir: " + p_ftpRemoteDirectory);
                }
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Current working dir: " + ftp.printWorkingDirectory());

            // The path may name a directory (upload its contents) or a single file; anything else
            // falls to the final exception branch.
            File localFile = new File (p_localDirectory);
            if (localFile.isDirectory()) {
                File dir = new File (p_localDirectory);
                // Only direct children are listed; subdirectories are skipped below, so uploads
                // are not recursive.
                File[] files = dir.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory())
                        continue;
                    date = gt.getDateTime();
                    log.info(date + "|" + "Uploading local file: " + files[i].getName() + "; Size: " + files[i].length() + " bytes to " + ftpServer + ":" + ftp.printWorkingDirectory() + " ...");
                    retValue = false;
                    // A zero-length file is logged and counted as a success without any upload.
                    // With option "d" it is still deleted locally even though it never reached the
                    // server.
                    if (files[i].length() > 0) {
                        // try-with-resources closes each input stream before the next file starts,
                        // so one handle is open at a time.
                        try (FileInputStream in = new FileInputStream(files[i])) {
                            retValue = ftp.storeFile(files[i].getName(), in);
                        }
                    } else {
                        log.info(date + "|" + "file: " + files[i].getName() + "; Size: " + files[i].length() + "; skipping ...");
                        retValue = true;
                    }
                    // The first failed upload aborts the rest of the loop. Files uploaded earlier
                    // in the loop, and any already deleted under "d", stay that way.
                    if (!retValue) {
                        date = gt.getDateTime();
                        throw new Exception (date + "|" + "Upload of " + files[i].getAbsolutePath() + File.separatorChar + files[i].getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed!");
                    }

                    // Local deletion runs only after that file's upload succeeded; a failed delete
                    // is logged and does not stop the loop.
                    if (ftpFileOption.equals("d")) {
                        log.info("Deleting " + files[i].getName() + " ...");
                        retValue = files[i].delete();

                        if (!retValue) {
                            date = gt.getDateTime();
                            log.error(date + "|" + "Unable to delete local file: " + files[i].getName() + "; files.delete() returned false.");
                        }
                    }
                }
            } else if (localFile.isFile()) {
                date = gt.getDateTime();
                log.info(date + "|" + "Uploading local file: " + localFile.getName() + "; Size: " + localFile.length() + " bytes to " + ftpServer + ":" + ftp.printWorkingDirectory() + " ...");

                retValue = ftp.storeFile(localFile.getName(), new FileInputStream(localFile));
                if (!retValue) {
                    date = gt.getDateTime();
                    throw new Exception (date + "|" + "Upload of " + localFile.getAbsolutePath() + File.separatorChar + localFile.getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed!");
                }
            } else {
                date = gt.getDateTime();
                throw new Exception (date + "|" + "Upload of " + localFile.getAbsolutePath() + File.separatorChar + localFile.getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed! UNKNOWN FILE TYPE!");
            }
            date = gt.getDateTime();
            log.info(date + "|" + "Logging out from " + ftpServer + " ...");
            // Logout runs only on the success path; on every path the finally block closes the
            // socket.
            ftp.logout();
        } catch (IOException ie) {
            date = gt.getDateTime();
            ie.printStackTrace();
            log.error(date + "|" + ie.getMessage());
            return ie.toString();
        } catch (Exception e) {
            date = gt.getDateTime();
            log.error(date + "|" + e.toString());
            return e.toString();
        } finally {
            if (ftp.isConnected()) {
                try {
                    date = gt.getDateTime();
                    log.info(date + "|" + "Disconnecting from " + ftpServer + " ...");
                    ftp.disconnect();
                } catch (IOException ioe) {
                    date = gt.getDateTime();
                    log.error(date + "|" + "Error disconnecting from " + ftpServer + "; " + ioe.toString());
                }
            }
        }

        // An empty string is the only success signal the callers get.
        return "";
    }

    /**
     * Same session and upload steps as the two-argument send_files, but each uploaded directory
     * entry is then moved locally into p_renameDirectory instead of being deleted. ftpFileOption
     * is not consulted in this overload.
     */
    public String send_files(String p_ftpRemoteDirectory, String p_localDirectory, String p_renameDirectory) {
        boolean retValue;
        String date =  gt.getDateTime();

        try {
            log.info(date + "|" + "Connecting to FTP server: " + ftpServer);
            ftp.connect(ftpServer);

            int reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                date = gt.getDateTime();
                log.error(date + "|" + "FTP server refused connection.");
                throw new Exception ("Unable to connect to FTP Server " + ftpServer);
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Logging in to FTP Server " + ftpServer + " as " + ftpUserName + " ...");

            if (!ftp.login(ftpUserName, ftpPassword)) {
                throw new Exception ("Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
            }
            protectDataChannel();

            date = gt.getDateTime();
            log.info(date + "|" + ftp.getReplyString() + "Remote system is " + ftp.getSystemName());

            if (ftpTransferMode.equals("bin")) {
                ftp.setFileType(ftp.BINARY_FILE_TYPE);
            } else {
                ftp.setFileType(ftp.ASCII_FILE_TYPE);
            }

            // As above, a null or blank remote directory keeps the login directory.
            if (p_ftpRemoteDirectory != null && p_ftpRemoteDirectory.trim().length() > 0) {
                date = gt.getDateTime();
                log.info(date + "|" + "Changing to FTP remote dir: " + p_ftpRemoteDirectory);
                ftp.changeWorkingDirectory(p_ftpRemoteDirectory);
                reply = ftp.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new Exception ("Unable to change to working dir: " + p_ftpRemoteDirectory);
                }
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Current working dir: " + ftp.printWorkingDirectory());

            File localFile = new File (p_localDirectory);
            if (localFile.isDirectory()) {
                File dir = new File (p_localDirectory);
                File[] files = dir.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory())
                        continue;
                    date = gt.getDateTime();
                    log.info(date + "|" + "Uploading local file: " + files[i].getName() + "; Size: " + files[i].length() + " bytes to " + ftpServer + ":" + ftp.printWorkingDirectory() + " ...");
                    retValue = false;
                    // Zero-length files are skipped but counted as successes, so they are still
                    // moved into the rename directory below.
                    if (files[i].length() > 0) {
                        try (FileInputStream in = new FileInputStream(files[i])) {
                            retValue = ftp.storeFile(files[i].getName(), in);
                        }
                    } else {
                        log.info(date + "|" + "file: " + files[i].getName() + "; Size: " + files[i].length() + "; skipping...");
                        retValue = true;
                    }
                    if (!retValue) {
                        date = gt.getDateTime();
                        throw new Exception (date + "|" + "Upload of " + files[i].getAbsolutePath() + File.separatorChar + files[i].getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed!");
                    }

                    // The target is built from the rename directory and the bare file name. For
                    // example, a.csv with rename directory /archive on a Unix host becomes
                    // /archive/a.csv.
                    File renameFile = new File (p_renameDirectory + File.separatorChar + files[i].getName());log.info(p_renameDirectory + File.separatorChar + files[i].getName());
                    // renameTo returns false rather than throwing, for example when the target
                    // directory is missing; that is only logged and the loop goes on.
                    retValue = files[i].renameTo(renameFile);

                    if (!retValue) {
                        date = gt.getDateTime();
                        log.error(date + "|" + "Unable to rename local file: " + files[i].getName() + "; files.renameFile() returned false.");
                    }
                }
            } else if (localFile.isFile()) {
                date = gt.getDateTime();
                log.info(date + "|" + "Uploading local file: " + localFile.getName() + "; Size: " + localFile.length() + " bytes to " + ftpServer + ":" + ftp.printWorkingDirectory() + " ...");

                retValue = ftp.storeFile(localFile.getName(), new FileInputStream(localFile));
                if (!retValue) {
                    date = gt.getDateTime();
                    throw new Exception (date + "|" + "Upload of " + localFile.getAbsolutePath() + File.separatorChar + localFile.getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed!");
                }
            } else {
                date = gt.getDateTime();
                throw new Exception (date + "|" + "Upload of " + localFile.getAbsolutePath() + File.separatorChar + localFile.getName() + " to " + ftpServer + ":" + ftp.printWorkingDirectory() + " failed! UNKNOWN FILE TYPE!");
            }
            date = gt.getDateTime();
            log.info(date + "|" + "Logging out from " + ftpServer + " ...");
            ftp.logout();
        } catch (IOException ie) {
            date = gt.getDateTime();
            ie.printStackTrace();
            log.error(date + "|" + ie.getMessage());
            return ie.toString();
        } catch (Exception e) {
            date = gt.getDateTime();
            log.error(date + "|" + e.toString());
            return e.toString();
        } finally {
            if (ftp.isConnected()) {
                try {
                    date = gt.getDateTime();
                    log.info(date + "|" + "Disconnecting from " + ftpServer + " ...");
                    ftp.disconnect();
                } catch (IOException ioe) {
                    date = gt.getDateTime();
                    log.error(date + "|" + "Error disconnecting from " + ftpServer + "; " + ioe.toString());
                }
            }
        }

        return "";
    }

    /**
     * Downloads every regular file in a remote directory into a local directory. Option "d"
     * deletes each remote file after it downloads; any other value leaves them. Returns "" on
     * success or the error text on failure.
     */
    public String receive_files(String p_ftpRemoteDirectory, String p_localDirectory) {
        int reply;
        boolean retValue;
        String date =  gt.getDateTime();

        try {
            log.info(date + "|" + "Connecting to FTP server: " + ftpServer);
            ftp.connect(ftpServer);

            reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                date = gt.getDateTime();
                log.error(date + "|" + "FTP server refused connection.");
                throw new Exception ("Unable to connect to FTP Server " + ftpServer);
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Logging in to FTP Server " + ftpServer + " as " + ftpUserName + " ...");

            if (!ftp.login(ftpUserName, ftpPassword)) {
                log.error (date + "|" + "Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
                throw new Exception ("Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
            }
            // Protection must be set before listFiles and retrieveFile open their data
            // connections.
            protectDataChannel();

            date = gt.getDateTime();
            log.info(date + "|" + ftp.getReplyString() + "Remote system is " + ftp.getSystemName());

            if (ftpTransferMode.equals("bin")) {
                ftp.setFileType(ftp.BINARY_FILE_TYPE);
            } else {
                ftp.setFileType(ftp.ASCII_FILE_TYPE);
            }

            // The listing is fetched only if the directory change succeeds. Either way, the reply
            // code read next belongs to the last command sent, CWD or LIST.
            FTPFile[] remoteFile = ftp.changeWorkingDirectory(p_ftpRemoteDirectory) ? ftp.listFiles() : null;
            reply = ftp.getReplyCode();

            // A failed CWD or LIST leaves a non-2xx code and aborts before the loop uses the
            // listing.
            if (!FTPReply.isPositiveCompletion(reply)) {
                date = gt.getDateTime();
                log.error (date + "|" + "Unable to get list of files to download from :" + ftpServer + ":" + File.separatorChar + p_ftpRemoteDirectory);
                throw new Exception ("Unable to get list of files to download.");

            } 
            
                date = gt.getDateTime();
                log.info(date + "|" + "Current remote working dir: " + ftp.printWorkingDirectory() + "; Current local working dir: " + p_localDirectory);

                String[] pathElements;
                // Only entries in the listing are fetched; directories are skipped, so nested
                // contents are not downloaded.
                for (int i = 0;i < remoteFile.length; i++) {
                    if (remoteFile[i].isDirectory())
                        continue;
                    date = gt.getDateTime();
                    log.info(date + "|" + "Downloading file " + remoteFile[i].getName() + "; Size: " + remoteFile[i].getSize() + " bytes ...");
                    // The separator is chosen from the server's SYST name. For example, a name
                    // sub/x.dat on a non-Windows server splits to [sub, x.dat], and only x.dat is
                    // used locally.
                    if (ftp.getSystemName().toLowerCase().contains("windows")) {
                        pathElements = remoteFile [i].getName().split("\\\\");
                    } else {
                        pathElements = remoteFile [i].getName().split("/");
                    }

                    // The last path element is kept, so all files land flat in p_localDirectory.
                    String outputFileName = p_localDirectory + File.separatorChar + pathElements[pathElements.length-1];

                    File localFile = new File (outputFileName);
                    // FileOutputStream creates or truncates the local file before the download
                    // starts; the stream is closed before the result is checked, so a failed
                    // transfer can leave a partial file.
                    try (FileOutputStream out = new FileOutputStream (localFile)) {
                        retValue = ftp.retrieveFile (remoteFile[i].getName(), out);
                    }

                    // A failed download aborts the loop. Files already fetched, and remote files
                    // already deleted, stay that way.
                    if (!retValue) {
                        date = gt.getDateTime();
                        log.error(date + "|" + "Download of " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " from " + ftpServer + " to " + p_localDirectory + " failed!");
                        throw new Exception (date + "|" + "Download of " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " from " + ftpServer + " to " + p_localDirectory + " failed!");
                    }   else {
                        date = gt.getDateTime();
                        log.info(date + "|" + "Download of " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " from " + ftpServer + " to " + p_localDirectory + " successful!");
                    }

                    // Remote deletion happens only after that file downloaded successfully; a
                    // refusal is logged and the loop goes on.
                    if (ftpFileOption.equals("d")) {
                        log.info(date + "|" + "Deleting " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " ...");
                        retValue = ftp.deleteFile(remoteFile[i].getName());

                        if (!retValue) {
                            log.error("Unable to delete remote file " + remoteFile[i].getName() + ". ftp.deleteFile() returned false.");
                        }
                    }
                } 
           

            date = gt.getDateTime();
            log.info(date + "|" + "Logging out from " + ftpServer + " ...");
            // Reached only when every listed file downloaded successfully.
            ftp.logout();
        } catch (IOException ie) {
            // The date prefix is not refreshed here, so it may show the time of an earlier step.
            ie.printStackTrace();
            log.error(date + "|" + ie.getMessage());
            return ie.toString();
        } catch (Exception e) {
            date = gt.getDateTime();
            log.error(date + "|" + e.toString());
            return e.toString();
        } finally {
            if (ftp.isConnected()) {
                try {
                    date = gt.getDateTime();
                    log.info(date + "|" + "Disconnecting from " + ftpServer + " ...");
                    ftp.disconnect();
                } catch (IOException ioe) {
                    date = gt.getDateTime();
                    log.error(date + "|" + "Error disconnecting from " + ftpServer + "; " + ioe.toString());
                }
            }
        }

        return "";
    }

    /**
     * Same download flow as the two-argument receive_files, plus option "r", which renames each
     * downloaded remote file into p_renameDirectory on the server.
     */
    public String receive_files(String p_ftpRemoteDirectory, String p_localDirectory, String p_renameDirectory) {
        int reply;
        boolean retValue;
        String date =  gt.getDateTime();

        try {
            log.info(date + "|" + "Connecting to FTP server: " + ftpServer);
            ftp.connect(ftpServer);

            reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                ftp.disconnect();
                date = gt.getDateTime();
                log.error(date + "|" + "FTP server refused connection.");
                throw new Exception ("Unable to connect to FTP Server " + ftpServer);
            }

            date = gt.getDateTime();
            log.info(date + "|" + "Logging in to FTP Server " + ftpServer + " as " + ftpUserName + " ...");

            if (!ftp.login(ftpUserName, ftpPassword)) {
                log.error (date + "Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
                throw new Exception ("Unable to login to FTP Server " + ftpServer + " ; username " + ftpUserName);
            }
            protectDataChannel();

            date = gt.getDateTime();
            log.info(date + "|" + ftp.getReplyString() + "Remote system is " + ftp.getSystemName());

            if (ftpTransferMode.equals("bin")) {
                ftp.setFileType(ftp.BINARY_FILE_TYPE);
            } else {
                ftp.setFileType(ftp.ASCII_FILE_TYPE);
            }

            // As in the other receive_files, the code checked next comes from CWD if it failed,
            // otherwise from LIST.
            FTPFile[] remoteFile = ftp.changeWorkingDirectory(p_ftpRemoteDirectory) ? ftp.listFiles() : null;
            reply = ftp.getReplyCode();

            if (!FTPReply.isPositiveCompletion(reply)) {
                date = gt.getDateTime();
                log.error (date + "|" + "Unable to get list of files to download from :" + ftpServer + ":" + File.separatorChar + p_ftpRemoteDirectory);
                throw new Exception ("Unable to get list of files to download.");

            } 
            
                date = gt.getDateTime();
                log.info(date + "|" + "Current remote working dir: " + ftp.printWorkingDirectory() + "; Current local working dir: " + p_localDirectory);

                String[] pathElements;
                for (int i = 0;i < remoteFile.length; i++) {
                    if (remoteFile[i].isDirectory())
                        continue;
                    date = gt.getDateTime();
                    log.info(date + "|" + "Downloading file " + remoteFile[i].getName() + "; Size: " + remoteFile[i].getSize() + " bytes ...");
                    if (ftp.getSystemName().toLowerCase().contains("windows")) {
                        pathElements = remoteFile [i].getName().split("\\\\");
                    } else {
                        pathElements = remoteFile [i].getName().split("/");
                    }

                    // Local names keep only the last path element, so downloads land flat in
                    // p_localDirectory.
                    String outputFileName = p_localDirectory + File.separatorChar + pathElements[pathElements.length-1];

                    File localFile = new File (outputFileName);
                    // Any existing local file with the same name is truncated and overwritten.
                    try (FileOutputStream out = new FileOutputStream (localFile)) {
                        retValue = ftp.retrieveFile (remoteFile[i].getName(), out);
                    }

                    if (!retValue) {
                        date = gt.getDateTime();
                        log.error(date + "|" + "Download of " + remoteFile[i].getName() + " from " + ftpServer + "; dir: " + ftp.printWorkingDirectory() + " to " + p_localDirectory + " failed!");
                        throw new Exception (date + "|" + "Download of " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " from " + ftpServer + " to " + p_localDirectory + " failed!");
                    }   else {
                        date = gt.getDateTime();
                        log.info(date + "|" + "Download of " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " from " + ftpServer + " to " + p_localDirectory + " successful!");
                    }

                    // "d" is checked first, so with that option nothing is renamed; any value
                    // other than "d" or "r" leaves remote files untouched.
                    if (ftpFileOption.equals("d")) {
                        log.info(date + "|" + "Deleting " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " ...");
                        retValue = ftp.deleteFile(remoteFile[i].getName());

                        if (!retValue) {
                            log.error("Unable to delete remote file " + remoteFile[i].getName() + ". ftp.deleteFile() returned false.");
                        }
                    } else if (ftpFileOption.equals("r")) {
                        // The remote target path uses the local platform's separator. For example,
                        // with rename directory /done, file x.dat on a Unix client gives
                        // /done/x.dat.
                        String renameFile = p_renameDirectory + File.separatorChar + remoteFile[i].getName();
                        log.info(date + "|" + "Renaming " + ftp.printWorkingDirectory() + File.separatorChar + remoteFile[i].getName() + " ...");
                        // Rename sends RNFR and RNTO; the server's refusal comes back as false and
                        // is only logged.
                        retValue = ftp.rename(remoteFile[i].getName(), renameFile);

                        if (!retValue) {
                            log.error("Unable to rename remote file " + remoteFile[i].getName() + " to " + renameFile + " ftp.rename() returned false.");
                        }
                    }
                } 
           

            date = gt.getDateTime();
            log.info(date + "|" + "Logging out from " + ftpServer + " ...");
            // Logout happens only after the whole loop completes; the finally block disconnects in
            // every case.
            ftp.logout();
        } catch (IOException ie) {
            ie.printStackTrace();
            log.error(date + "|" + ie.getMessage());
            return ie.toString();
        } catch (Exception e) {
            date = gt.getDateTime();
            log.error(date + "|" + e.toString());
            return e.toString();
        } finally {
            if (ftp.isConnected()) {
                try {
                    date = gt.getDateTime();
                    log.info(date + "|" + "Disconnecting from " + ftpServer + " ...");
                    ftp.disconnect();
                } catch (IOException ioe) {
                    date = gt.getDateTime();
                    log.error(date + "|" + "Error disconnecting from " + ftpServer + "; " + ioe.toString());
                }
            }
        }

        return "";
    }


    /**
     * Command-line entry point: it reads connection settings from a properties file and builds an
     * FTPS client, which connects and logs in during construction. No transfer method is called,
     * and the constructed object is discarded.
     */
    public static void main(String[] args) {
        String mftpServer = "10.65.174.131";
        String mftpUserName = "ftpuser";
        String mftpPassword = "changeme";
        String mftpTransferMode = "bin";
        String mftpFileOption = "n";
        String remoteDirectory = "/var/opt/smarttrust/ftpuser/boma/data/bom/sld";
        String localDirectory = "C:\\Projects\\Client\\Promos\\Unlimited Data\\UnlimitedData\\test\\test";
        Properties properties = new Properties();
        // The file is looked up in the current working directory. If it is missing or unreadable,
        // the error is logged and the built-in values below stay in effect.
        try (FileInputStream confFile = new FileInputStream("ftputilclient.cfg")) {
            properties.load(confFile);
        } catch (IOException e) {
            log.error(new GetDate().getDateTime() + "|" + e.toString());
        }
        // Only the server, user name and password keys are read; the transfer mode and file option
        // always keep their local values.
        mftpServer = properties.getProperty("ftpServer", mftpServer);
        mftpUserName = properties.getProperty("ftpUserName", mftpUserName);
        mftpPassword = properties.getProperty("ftpPassword", mftpPassword);

        // "SSL" is a single element, so the constructor builds an implicit-mode FTPSClient and
        // logs in on port 21.
        new FTPUtilClient(mftpServer, mftpUserName, mftpPassword, mftpTransferMode, mftpFileOption,"SSL");
       
    }
}
