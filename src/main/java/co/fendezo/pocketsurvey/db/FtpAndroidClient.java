package co.fendezo.pocketsurvey.db;

import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One FTP session per instance; callers connect once, then download or upload over the same
 * session, and never disconnect.
 */
public class FtpAndroidClient {

    private FTPClient mFTPClient = null;

    public FtpAndroidClient() {
    }

    /**
     * Connects and logs in, then switches to passive mode and binary transfers. Any failure
     * gives false.
     */
    public boolean ftpConnect(String host, String user, String password, int port) {
        try {
            mFTPClient = new FTPClient();
            mFTPClient.connect(host, port);
            if (!FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                Log.i("ftp", "connection refused: " + mFTPClient.getReplyCode());
                return false;
            }
            if (!mFTPClient.login(user, password)) {
                Log.i("ftp", "login failed");
                return false;
            }
            mFTPClient.enterLocalPassiveMode();
            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean ftpDownload(String remotePath, String localPath) {
        try (OutputStream out = new FileOutputStream(localPath)) {
            boolean status = mFTPClient.retrieveFile(remotePath, out);
            if (!status) {
                // a failed download must not leave an empty file, or it is never fetched again
                new File(localPath).delete();
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // flag: "1" = photo/signature, "0" = audio/video (see syncDataUp); it only names the
    // kind of file, and every kind is sent binary, so it changes nothing here.
    public boolean ftpUpload(String localPath, String remotePath, String flag) {
        try (InputStream in = new FileInputStream(localPath)) {
            return mFTPClient.storeFile(remotePath, in);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
