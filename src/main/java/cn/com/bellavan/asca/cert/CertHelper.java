/*
 * Creates, installs, reads, renews and uses a key pair and its certificate for a CertBean's user,
 * company code and type. createCertRequest generates the pair, saves its compressed form in SPUtil
 * under userName+companyName+type and in a text file, and returns a PKCS#10 request. installCert
 * later parses the issued PKCS#7 text, checks its first certificate against that saved pair, and
 * writes a key store file whose name comes from alias. getCertificate, getPrivateKey, getCertList,
 * signMessage and updateCert all reopen that file, so installCert must have succeeded first.
 * Caught failures are written as JSON log entries through LogPrint and returned as null or false.
 */
package cn.com.bellavan.asca.cert;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.cert.pkcs.PKCS7;
import cn.com.bellavan.asca.cert.x509.X509Cert;
import cn.com.bellavan.asca.utils.DateUtils;
import cn.com.bellavan.asca.utils.FileUtil;
import cn.com.bellavan.asca.utils.LogPrint;
import cn.com.bellavan.asca.utils.SPUtil;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class CertHelper {
    /**
     * One value protects both every key store file and the private key entry inside it. Store and
     * load use the same constant, so a store written under one value no longer loads if it
     * changes.
     */
    private static final String PASSWORD = "1qaz@WSX";

    /**
     * Returns the request built before the try block even when saving the key pair fails, because
     * the catch only logs. The caller cannot tell from the return value whether the pair was
     * saved.
     */
    public static String createCertRequest(Context context, CertBean certBean) {
        // The subject is a fixed string that uses no certBean field, so every request made here
        // carries the same subject.
        String dn = "CN=202cb962ac59075b964b07152d234b70,UID=202cb962ac59075b964b07152d234b70,OU=202cb962ac59075b964b07152d234b70,O=acmesign,C=CN";
        // 2048 is passed straight to PKCSHandler. The same pair signs the request below, so the
        // issued certificate carries its public key, which installCert compares.
        KeyPair keyPair = PKCSHandler.getInstance().genKeypairByBCSoftToken(2048);

        String pkcs10 = PKCSHandler.getInstance().getPKCS10ByBCSoftToken(dn, keyPair);
        LogFileBean logFileBean;

        try{
            FileWriter writer;

            // This text file goes under the app's internal files directory, whereas the key store
            // files elsewhere in this class go under FileUtil.getRootPath().
            String folderPath = context.getFilesDir().getPath()
                    + "/acmecorp/" + certBean.getUserName();
            // Example: companyCode C01 and type 2 give C01-2.txt, while an empty type gives
            // C01-.txt. This differs from alias, which drops the dash when the type is empty.
            String fileName = certBean.getCompanyCode() + "-" + certBean.getType() + ".txt";
            String keyStr = CompressUtil.compress(keyPair);
            // The preference key joins the three values with no separator; for example, u1, Co and
            // 2 give u1Co2. installCert rebuilds it the same way, so it must receive the same
            // userName, companyName and type. Distinct triples that join to the same text share
            // one entry.
            String key = certBean.getUserName() + certBean.getCompanyName() + certBean.getType();
            // Saved before the file is written, so the preference holds the pair even if the file
            // step fails; installCert reads the pair only from here. A second request for the same
            // triple overwrites it.
            SPUtil.getInstance().putString(key, keyStr);
            File keyPairFile = null;
            if(FileUtil.createOrExistsDir(folderPath)){
                String fullFileName = folderPath + File.separator + fileName;
                keyPairFile = new File(fullFileName);
                // An existing file is deleted and not recreated here; opening the FileWriter below
                // creates it again.
                if(keyPairFile.exists()){
                    keyPairFile.delete();
                } else {
                    keyPairFile.createNewFile();
                }
            }
            // If the folder cannot be created, keyPairFile is still null. The FileWriter
            // constructor then throws, and the catch logs the error.
            writer = new FileWriter(keyPairFile);
            writer.flush();
            writer.write(keyStr);
            writer.close();
        } catch (Exception ex){
            ex.printStackTrace();

            logFileBean = new LogFileBean();
            logFileBean.setId(null);
            logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
            logFileBean.setMessage(Log.getStackTraceString(ex));
            logFileBean.setStatus("failed");
            logFileBean.setCode(certBean.getCompanyCode());
            logFileBean.setName(certBean.getCompanyName());
            logFileBean.setType(certBean.getType());
            // Each JSON entry is given a trailing comma before LogPrint writes it to the external
            // app path.
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        }

        return pkcs10;
    }

    /**
     * Returns true only when the certificate matches the saved key pair and the key store file is
     * written. A mismatch, a failed file creation or any caught Throwable returns false, and all
     * but the failed file creation are logged.
     */
    public static Boolean installCert(Context context, CertBean certBean, String certStr) {
        LogFileBean logFileBean;
        // Key stores live in a per-user folder under FileUtil.getRootPath(). getCertificate,
        // getPrivateKey, updateCert and getCertList use the same folder and alias to find them.
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + certBean.getUserName();
        String alias = alias(certBean);
        String fileName = alias + ".jks";
        FileUtil.createOrExistsDir(folderPath);
        KeyStore keyStore = null;
        File jksFile = new File(folderPath + File.separator + fileName);
        try {
            PKCS7 p7b = new PKCS7(certStr.getBytes());
            X509Cert[] certs = p7b.getCerts();
            // Only the first certificate of the PKCS#7 bundle is used, as a one-element chain; any
            // further certificates are ignored.
            X509Certificate[] chain = new X509Certificate[1];
            chain[0] = certs[0].getX509Certificate();

            PublicKey certPublicKey = certs[0].getPublicKey();

            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading null creates an empty store, so writing it replaces any existing file for
            // this alias rather than adding to it.
            keyStore.load(null, null);

            String key = certBean.getUserName() + certBean.getCompanyName() + certBean.getType();
            // Must match the preference key used in createCertRequest. If the stored value does
            // not decompress to a KeyPair, the cast throws and the catch returns false.
            KeyPair keyPair = (KeyPair) CompressUtil.unCompress(SPUtil.getInstance().getString(key));
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            // A mismatch means the certificate was issued for another key pair, for example after
            // a newer createCertRequest for the same triple replaced the saved one.
            if (certPublicKey.equals(publicKey)) {
                keyStore.setKeyEntry(alias, privateKey, PASSWORD.toCharArray(), chain);
                // The same certificate is also stored as a separate entry under alias plus
                // CertificateEntry, so the file holds two aliases with the same certificate.
                keyStore.setCertificateEntry(alias + "CertificateEntry", certs[0].getX509Certificate());

            } else {

                logFileBean = new LogFileBean();
                logFileBean.setId(null);
                logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
                logFileBean.setMessage("证书公钥不正确");
                logFileBean.setStatus("failed");
                logFileBean.setCode(certBean.getCompanyCode());
                logFileBean.setName(certBean.getCompanyName());
                logFileBean.setType(certBean.getType());
                LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
                return false;
            }
            // FileOutputStream truncates an existing file, so the new store fully replaces the old
            // content.
            if (jksFile.exists() || jksFile.createNewFile()) {
                FileOutputStream out = new FileOutputStream(jksFile);
                keyStore.store(out, PASSWORD.toCharArray());
                out.close();
                logFileBean = new LogFileBean();
                logFileBean.setId(null);
                logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
                logFileBean.setMessage("申请证书成功");
                logFileBean.setStatus("success");
                logFileBean.setCode(certBean.getCompanyCode());
                logFileBean.setName(certBean.getCompanyName());
                logFileBean.setType(certBean.getType());
                LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logFileBean = new LogFileBean();
            logFileBean.setId(null);
            logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
            logFileBean.setMessage(Log.getStackTraceString(e));
            logFileBean.setStatus("failed");
            logFileBean.setCode(certBean.getCompanyCode());
            logFileBean.setName(certBean.getCompanyName());
            logFileBean.setType(certBean.getType());
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
            return false;
        }

    }

    /**
     * Lists key store files in the folder of the user saved under SPUtil.GFA_USER, rebuilds a
     * CertBean from each file name, and collects the certificates that getCertificate can read.
     */
    public static List<X509Certificate> getCertList(Context context) {
        CertBean certBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + SPUtil.getInstance().getString(SPUtil.GFA_USER);
        List<X509Certificate> certList = new ArrayList<>();
        FileUtil.createOrExistsDir(folderPath);
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable directory, so both null and no
        // files lead to the empty list.
        if (files == null || files.length == 0) {
            return certList;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (!file.isDirectory()) {
                // Uses contains rather than endsWith, so any non-directory name with .jks anywhere
                // in it is tried.
                if (file.getName().contains(".jks")) {
                    certBean = new CertBean();
                    certBean.setUserName(SPUtil.getInstance().getString(SPUtil.GFA_USER));
                    // Names not starting with a dash are treated as untyped: the whole stem
                    // becomes the company code and the type is empty. For example, C01-2.jks gives
                    // code C01-2, alias C01-2, and so the same file again.
                    if (file.getName().startsWith("-")) {
                        certBean.setCompanyCode(file.getName().split("-")[0]);
                        certBean.setType(file.getName().split("\\.")[0].split("-")[1]);
                    } else {
                        certBean.setCompanyCode(file.getName().split("\\.")[0]);
                        certBean.setType("");
                    }
                    // A file that fails to load is logged inside getCertificate and skipped here,
                    // because that method returns null.
                    X509Certificate certificate = getCertificate(context, certBean);
                    if (certificate != null) {
                        certList.add(certificate);
                    }
                }
            }
        }
        return certList;
    }


    /**
     * Loads the key store for certBean and returns the certificate of the first alias the store
     * enumerates, re-encoded through X509Cert. Any failure, including a missing file or an empty
     * store, is logged and gives null.
     */
    public static X509Certificate getCertificate(Context context, CertBean certBean) {
        File jksFile = null;
        LogFileBean logFileBean;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String folderPath = FileUtil.getRootPath().getPath()
                    + "/acmecorp/" + certBean.getUserName();
            String fileName = alias(certBean) + ".jks";
            // Creating the folder does not create the file. A missing file makes FileInputStream
            // throw FileNotFoundException, which ends in the catch.
            FileUtil.createOrExistsDir(folderPath);
            jksFile = new File(folderPath + File.separator + fileName);
            FileInputStream in = new FileInputStream(jksFile);
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            // 取密钥库中第一个别名对应的证书
            String alias = keyStore.aliases().nextElement();
            // Stores written by installCert or updateCert hold two aliases with the same
            // certificate, so whichever the enumeration yields first, the same certificate comes
            // back.
            Certificate certificate = keyStore.getCertificate(alias);
            X509Cert x509Cert = new X509Cert(certificate.getEncoded());
            return x509Cert.getX509Certificate();
        } catch (Throwable e) {
            e.printStackTrace();
            logFileBean = new LogFileBean();
            logFileBean.setId(null);
            logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
            logFileBean.setMessage(Log.getStackTraceString(e));
            logFileBean.setStatus("failed");
            logFileBean.setCode(certBean.getCompanyCode());
            logFileBean.setName(certBean.getCompanyName());
            logFileBean.setType(certBean.getType());
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
            return null;
        }
    }

    /**
     * 续签：用新证书替换密钥库中的证书，保留原私钥
     *
     * @param context
     * @param certBean
     * @param certStr
     * @return
     */
    public static boolean updateCert(Context context, CertBean certBean, String certStr) {
        LogFileBean logFileBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + certBean.getUserName();
        String fileName = alias(certBean) + ".jks";

        // Renewal requires an existing key store, since it keeps the old private key. Without one,
        // a toast is shown and false is returned, with no log entry.
        File jksFile = new File(folderPath + File.separator + fileName);
        if (!jksFile.exists()) {
            Toast.makeText(context, "检测不到您的证书，无法续签", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Read from the current file before it is rewritten, so the renewed entry keeps the
        // original private key. On failure, getPrivateKey logs and returns null.
        PrivateKey privateKey = getPrivateKey(context, certBean);
        try {
            PKCS7 p7b = new PKCS7(certStr.getBytes());
            X509Cert[] certs = p7b.getCerts();
            X509Certificate[] chain = new X509Certificate[1];
            chain[0] = certs[0].getX509Certificate();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            //读取原有的keyStore
            FileInputStream in = new FileInputStream(jksFile);
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            String alias = alias(certBean);
            // The key entry is deleted and re-added under the same alias, while the alias plus
            // CertificateEntry entry is replaced by setCertificateEntry below.
            keyStore.deleteEntry(alias);
            keyStore.setKeyEntry(alias, privateKey, PASSWORD.toCharArray(), chain);
            keyStore.setCertificateEntry(alias + "CertificateEntry", certs[0].getX509Certificate());

            if (jksFile.exists() || jksFile.createNewFile()) {
                FileOutputStream out = new FileOutputStream(jksFile);
                keyStore.store(out, PASSWORD.toCharArray());
                out.close();
                logFileBean = new LogFileBean();
                logFileBean.setId(null);
                logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
                logFileBean.setMessage("更新成功");
                logFileBean.setStatus("success");
                logFileBean.setCode(certBean.getCompanyCode());
                logFileBean.setName(certBean.getCompanyName());
                logFileBean.setType(certBean.getType());
                LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
                return true;
            } else {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            logFileBean = new LogFileBean();
            logFileBean.setId(null);
            logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
            logFileBean.setMessage(Log.getStackTraceString(e));
            logFileBean.setStatus("failed");
            logFileBean.setCode(certBean.getCompanyCode());
            logFileBean.setName(certBean.getCompanyName());
            logFileBean.setType(certBean.getType());
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        }

        // Reached only after the catch block has run; every other path returns inside the try or
        // before it.
        return false;
    }

    /**
     * Signs originStr with the stored private key and returns the Base64 signature text. It
     * returns null when the inputs are empty, signing fails or the certificate cannot be read.
     * companyCode and userName must be non-null, since isEmpty is called on them directly.
     */
    public static String signMessage(Context context, CertBean certBean, String originStr) {
        if (certBean.getCompanyCode().isEmpty() || certBean.getUserName().isEmpty()) {
            Toast.makeText(context, "参数异常，请重新登录", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The key and certificate come from the same key store file, chosen by userName and
        // alias(certBean), and each reload logs its own failure.
        PrivateKey privateKey = getPrivateKey(context, certBean);
        byte[] signValue = PKCSHandler.getInstance().digestSign(context, originStr, privateKey, certBean);
        X509Certificate certificate = getCertificate(context, certBean);
        // The certificate is only needed for the serial number in the log. Even so, a null
        // certificate makes the method return null although signing succeeded.
        if (signValue == null || certificate == null) {
            return null;
        }
        // BouncyCastle's Base64 returns ASCII bytes, so converting them with the default charset
        // gives the same text.
        String sign = new String(Base64.encode(signValue));
        LogFileBean logFileBean = new LogFileBean();
        logFileBean.setId(null);
        logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
        // The success log holds the certificate serial number, the signature and the full original
        // text.
        logFileBean.setMessage("证书序列号：" + certificate
                .getSerialNumber().toString().toUpperCase() + "-----签名值：" + sign + "-----原文：" + originStr);
        logFileBean.setStatus("success");
        logFileBean.setCode(certBean.getCompanyCode());
        logFileBean.setName(certBean.getCompanyName());
        logFileBean.setType(certBean.getType());
        LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        return sign;
    }

    /**
     * Loads the key store file for certBean and returns the private key under alias(certBean). An
     * exception is logged and gives null, and KeyStore.getKey also returns null when that alias is
     * absent.
     */
    private static PrivateKey getPrivateKey(Context context, CertBean certBean) {
        PrivateKey privateKey = null;
        LogFileBean logFileBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + certBean.getUserName();
        String fileName = alias(certBean) + ".jks";
        // folderPath is reused to hold the full path of the key store file.
        folderPath = folderPath + File.separator + fileName;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(new File(folderPath));
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            privateKey = (PrivateKey) keyStore.getKey(alias(certBean), PASSWORD.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
            logFileBean = new LogFileBean();
            logFileBean.setId(null);
            logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
            logFileBean.setMessage(Log.getStackTraceString(e));
            logFileBean.setStatus("failed");
            logFileBean.setCode(certBean.getCompanyCode());
            logFileBean.setName(certBean.getCompanyName());
            logFileBean.setType(certBean.getType());
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        }
        return privateKey;
    }

    /**
     * The key alias, and with ".jks" the keystore's file name: the company code, then "-type" when
     * a type is set.
     */
    private static String alias(CertBean certBean) {
        // Example: company code C01 with type 2 gives C01-2, and with an empty type gives C01.
        // getType() must be non-null, since isEmpty is called on it.
        return certBean.getType().isEmpty() ? certBean.getCompanyCode()
                : certBean.getCompanyCode() + "-" + certBean.getType();
    }
}
