/*
 * Manages the key pairs, keystore files and signatures behind one user's certificates.
 * createCertRequest generates a 2048-bit key pair and a PKCS#10 request, then saves the serialized
 * pair in SPUtil and in a text file. installCert later loads that saved pair and checks that the
 * issued certificate carries the same public key. It then writes a keystore named after the
 * certificate's hex serial number. signMessage, getPrivateKey and getPublicKey find that keystore
 * again by scanning the user's directory through getJKSFileName and getCertificate. Failures are
 * caught and appended as JSON LogFileBean records, and callers get null or "" instead of an
 * exception.
 */
package cn.com.bellavan.asca.cert;

import android.content.Context;
import android.util.Log;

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
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;

/**
 * 证书处理工具类
 */
public class CertTools {

    /**
     * One password protects both every keystore file and every private-key entry inside it;
     * changing it makes existing keystores fail to load and makes getKey fail.
     */
    private static final String KEYSTORE_PWD = "KEYSTORE_PASSWORD";

    /**
     * 生成证书请求
     *
     * @param bean 证书bean
     */
    public static String createCertRequest(Context context, CertBean bean) {
        // The request is built from the new key pair with a fixed subject and is returned even if
        // saving the key pair below fails.
        PKCSHandler pkcsHandler = PKCSHandler.getInstance();
        KeyPair keyPair = pkcsHandler.genKeypairByBCSoftToken(2048);
        String certificateRequest = pkcsHandler.getPKCS10ByBCSoftToken("CN=202cb962ac59075b964b07152d234b70" +
                ",UID=202cb962ac59075b964b07152d234b70,OU=202cb962ac59075b964b07152d234b70,O=zshesign,C=CN", keyPair);

        try {
            // The KeyPair is serialized to one-line Base64 text so it fits a string preference;
            // installCert turns it back with CompressUtil.unCompress.
            String keyPairString = CompressUtil.compress(keyPair);
            // The three values are joined with no separator, e.g. user "u1", company "C02", type
            // "1" gives "u1C021"; installCert rebuilds this key, so all three must match between
            // the two calls.
            String key = bean.getUserName() + bean.getCompanyCode() + bean.getType();
            SPUtil.getInstance().putString(key, keyPairString);
            String rootPath = context.getFilesDir().getPath();
            // This copy goes under the app's private files directory, named
            // "<companyCode>-<type>.txt", e.g. "C02-1.txt"; keystores go under
            // FileUtil.getRootPath instead.
            String filePath = rootPath + "/sinopec/" + bean.getUserName();
            String fileName = bean.getCompanyCode() + "-" + bean.getType() + ".txt";
            File f = null;
            if (FileUtil.createOrExistsDir(filePath)) {
                f = new File(filePath + File.separator + fileName);
                // An old file is deleted rather than appended to; FileWriter creates the file
                // again, so the previous key pair for this company and type is replaced.
                if (f.exists()) {
                    f.delete();
                } else {
                    f.createNewFile();
                }
            }
            FileWriter writer = new FileWriter(f);
            writer.flush();
            writer.write(keyPairString);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            logBean.setMessage(Log.getStackTraceString(e));
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
        }

        return certificateRequest;
    }

    /**
     * 安装证书
     *
     * @param context      上下文
     * @param bean         证书bean
     * @param certPkcs7Der PKCS7证书数据
     * @return 证书序列号，失败时为空字符串
     */
    public static String installCert(Context context, CertBean bean, String certPkcs7Der) {
        try {
            // The string is turned into bytes with the default charset and parsed by PKCS7; only
            // the first certificate is used, as a one-element chain.
            PKCS7 pkcs7 = new PKCS7(certPkcs7Der.getBytes());
            X509Cert[] certs = pkcs7.getCerts();
            X509Certificate[] certChain = new X509Certificate[1];
            certChain[0] = certs[0].getX509Certificate();
            PublicKey publicKey = certs[0].getPublicKey();
            //获取证书序列号
            String serialNumber = certChain[0].getSerialNumber().toString(16).toUpperCase();
            //创建保存证书的jks
            String rootPath = FileUtil.getRootPath().getPath();
            String filePath = rootPath + "/sinopec/" + bean.getUserName();
            String fileName = serialNumber + ".jks";
            FileUtil.createOrExistsDir(filePath);
            File jksFile = new File(filePath + File.separator + fileName);
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, which is required before entries can be
            // set.
            store.load(null, null);

            String key = bean.getUserName() + bean.getCompanyCode() + bean.getType();
            PublicKey pk;
            PrivateKey privateKey;
            String keyPairString = SPUtil.getInstance().getString(key);
            // With no saved key pair for this user, company and type, the keys are taken from an
            // existing keystore whose certificate has this serial; if none can be read, the
            // install fails with a logged "original certificate missing" entry.
            if (keyPairString.isEmpty()) {
                //公钥
                pk = getPublicKey(context, bean, serialNumber);
                //私钥
                privateKey = getPrivateKey(context, bean, serialNumber);
                if (pk == null) {
                    LogFileBean logBean = new LogFileBean();
                    logBean.setId(null);
                    logBean.setCreateTime(DateUtils.dateToString(new Date()));
                    String info = "原证书不存在";
                    logBean.setMessage(info);
                    logBean.setStatus("failed");
                    logBean.setCode(bean.getCompanyCode());
                    logBean.setName(bean.getCompanyName());
                    logBean.setType(bean.getType());
                    LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
                    return "";
                }

            } else {
                // This reverses CompressUtil.compress; the cast requires that a KeyPair was stored
                // under this key.
                KeyPair keyPair = (KeyPair) CompressUtil.unCompress(keyPairString);
                pk = keyPair.getPublic();
                privateKey = keyPair.getPrivate();
            }

            // A mismatch means the certificate was not issued for the saved key pair, so nothing
            // is written and "" is returned.
            if (!publicKey.equals(pk)) {
                LogFileBean logBean = new LogFileBean();
                logBean.setId(null);
                logBean.setCreateTime(DateUtils.dateToString(new Date()));
                String info = "证书公钥不正确";
                logBean.setMessage(info);
                logBean.setStatus("failed");
                logBean.setCode(bean.getCompanyCode());
                logBean.setName(bean.getCompanyName());
                logBean.setType(bean.getType());
                LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
                return "";
            }

            // The keystore gets two entries: the private key with its chain under the serial
            // alias, and the same certificate as a trusted entry under the serial plus
            // "CertificateEntry".
            store.setKeyEntry(serialNumber, privateKey, KEYSTORE_PWD.toCharArray(), certChain);
            store.setCertificateEntry(serialNumber + "CertificateEntry", certs[0].getX509Certificate());

            // An existing keystore with the same serial is overwritten by the FileOutputStream; if
            // the file neither exists nor can be created, the method falls through to return "".
            if (jksFile.exists() || jksFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(jksFile);
                store.store(fos, KEYSTORE_PWD.toCharArray());
                fos.close();
                LogFileBean logBean = new LogFileBean();
                logBean.setId(null);
                logBean.setCreateTime(DateUtils.dateToString(new Date()));
                String info = "申请证书成功";
                logBean.setMessage(info);
                logBean.setStatus("success");
                logBean.setCode(bean.getCompanyCode());
                logBean.setName(bean.getCompanyName());
                logBean.setType(bean.getType());
                LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
                return serialNumber;
            }
        } catch (Throwable ex) {
            // Throwable is caught, so errors as well as exceptions are logged and turned into "".
            ex.printStackTrace();
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            logBean.setMessage(Log.getStackTraceString(ex));
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
        }
        return "";
    }

    /**
     * 签名数据
     *
     * @param context 上下文
     * @param bean    证书bean
     * @param sn      证书序列号
     * @param data    要签名的消息
     * @return 签名字符串
     */
    public static String signMessage(Context context, CertBean bean, String sn, String data) {
        // The private key comes from the keystore that holds certificate sn; digestSign returning
        // null makes the method return "" without logging here.
        PrivateKey privateKey = getPrivateKey(context, bean, sn);
        byte[] signByte = PKCSHandler.getInstance().digestSign(context, data, privateKey, bean);
        if (signByte == null) {
            return "";
        }
        String signString = new String(Base64.encode(signByte));
        PublicKey publicKey = getPublicKey(context, bean, sn);
        // The signature is checked against the stored certificate's public key over the
        // Base64-decoded bytes of data. Only a passing check returns the signature; either way the
        // serial, signature and data are logged.
        if (VerifySignData.verifyData(publicKey, Base64.decode(data), signByte)) {
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            String info = "签名成功-----证书序列号：" + sn + "-----签名值：" + signString + "-----原文：" + data;
            logBean.setMessage(info);
            logBean.setStatus("success");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
            return signString;
        } else {
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            String info = "验证签名失败-----证书序列号：" + sn + "-----签名值：" + signString + "-----原文：" + data;
            logBean.setMessage(info);
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
            return "";
        }
    }

    /**
     * 获取私钥
     *
     * @param context 上下文
     * @param bean    证书bean
     * @param sn      证书序列号
     * @return 私钥
     */
    public static PrivateKey getPrivateKey(Context context, CertBean bean, String sn) {
        //查找保存证书的jks
        String rootPath = FileUtil.getRootPath().getPath();
        // The directory comes from the bean's user name, while getJKSFileName scans the directory
        // of the user stored under SPUtil.GFA_USER; the lookup only finds the file when both name
        // the same user.
        String filePath = rootPath + "/sinopec/" + bean.getUserName();
        String jksName = getJKSFileName(context, sn) + ".jks";
        String jksPath = filePath + File.separator + jksName;
        PrivateKey key = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(jksPath);
            keyStore.load(in, KEYSTORE_PWD.toCharArray());
            in.close();
            // Aliases are tried in order: the serial, then the company code, then company code
            // plus "-" plus type, or "-1" when type is empty (company "C02", type "" gives
            // "C02-1"). installCert itself only writes the serial alias.
            key = (PrivateKey) keyStore.getKey(sn, KEYSTORE_PWD.toCharArray());
            if (key == null) {
                key = (PrivateKey) keyStore.getKey(bean.getCompanyCode(), KEYSTORE_PWD.toCharArray());
                if (key == null) {
                    if (bean.getType().isEmpty()) {
                        key = (PrivateKey) keyStore.getKey(bean.getCompanyCode() + "-" + "1", KEYSTORE_PWD.toCharArray());
                    } else {
                        key = (PrivateKey) keyStore.getKey(bean.getCompanyCode() + "-" + bean.getType(), KEYSTORE_PWD.toCharArray());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            logBean.setMessage(Log.getStackTraceString(e));
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
        }
        return key;
    }

    /**
     * 获取公钥
     *
     * @param context 上下文
     * @param bean    证书bean
     * @param sn      证书序列号
     * @return 公钥
     */
    public static PublicKey getPublicKey(Context context, CertBean bean, String sn) {
        //查找保存证书的jks
        String rootPath = FileUtil.getRootPath().getPath();
        String filePath = rootPath + "/sinopec/" + bean.getUserName();
        String jksName = getJKSFileName(context, sn) + ".jks";
        String jksPath = filePath + File.separator + jksName;
        PublicKey pk = null;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(jksPath);
            ks.load(in, KEYSTORE_PWD.toCharArray());
            in.close();
            // Only the first alias is read. A keystore from installCert holds two entries, but
            // both carry the same certificate, so either one gives the same public key.
            String alias = ks.aliases().nextElement();
            Certificate cert = ks.getCertificate(alias);
            pk = cert.getPublicKey();
        } catch (Exception e) {
            // Returns null after logging; installCert treats null as "no original certificate".
            e.printStackTrace();
            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            logBean.setMessage(Log.getStackTraceString(e));
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
        }
        return pk;
    }

    /**
     * 获取证书集合
     *
     * @param context 上下文
     * @return 证书集合
     */
    public static List<X509Certificate> getCertList(Context context) {
        String rootPath = FileUtil.getRootPath().getPath();
        // The directory is chosen by the user name stored under SPUtil.GFA_USER, not by any bean
        // passed in.
        String filePath = rootPath + "/sinopec/" + SPUtil.getInstance().getString(SPUtil.GFA_USER);
        List<X509Certificate> certList = new ArrayList<>();
        FileUtil.createOrExistsDir(filePath);
        //指定路径获取.jks文件
        File f = new File(filePath);
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            return certList;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            if (file.getName().contains(".jks")) {
                // The lookup name is the text before the first dot, e.g. "FF.jks" gives "FF". Any
                // file whose name contains ".jks" anywhere is tried, and files that fail to load
                // are skipped.
                String fileName = file.getName().split("\\.")[0];
                CertBean bean = new CertBean();
                bean.setUserName(SPUtil.getInstance().getString(SPUtil.GFA_USER));
                // The bean has only the user name set, so log entries from failed loads carry no
                // company fields.
                X509Certificate cer = CertTools.getCertificate(context, bean, fileName);
                if (cer != null) {
                    certList.add(cer);
                }
            }
        }
        return certList;
    }

    /**
     * 删除重复证书
     *
     * @param context 上下文
     * @param certs   证书集合
     * @return 是否删除成功
     */
    public static boolean deleteJKSFile(Context context, List<X509Certificate> certs) {
        String rootPath = FileUtil.getRootPath().getPath();
        String filePath = rootPath + "/sinopec/" + SPUtil.getInstance().getString(SPUtil.GFA_USER);
        FileUtil.createOrExistsDir(filePath);
        //指定路径获取.jks文件
        File f = new File(filePath);
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        // Every pair of certificates is compared; repeat keeps the last duplicate found, so one
        // call handles only one serial. For example, serials [A, B, A, B] end with repeat "B".
        String repeat = "";
        //获取重复证书序列号
        int size = certs.size();
        for (int i = 0; i < size; i++) {
            X509Certificate cer0 = certs.get(i);
            String sn0 = cer0.getSerialNumber().toString(16).toUpperCase();
            for (int j = size - 1; j > i; j--) {
                X509Certificate cer1 = certs.get(j);
                String sn1 = cer1.getSerialNumber().toString(16).toUpperCase();
                if (sn0.equals(sn1)) {
                    repeat = sn0;
                }
            }
        }

        // With no duplicate serial, nothing is deleted and false is returned.
        if (repeat.isEmpty()) {
            return false;
        }

        boolean flag = false;

        // The file named exactly by the duplicate serial is kept. The first other keystore holding
        // that serial is deleted and the scan stops, and the result is whether that delete
        // succeeded.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            if (file.getName().contains(".jks")) {
                String fileName = file.getName().split("\\.")[0];
                String jksPath = filePath + File.separator + fileName + ".jks";
                CertBean bean = new CertBean();
                bean.setUserName(SPUtil.getInstance().getString(SPUtil.GFA_USER));
                X509Certificate cer = CertTools.getCertificate(context, bean, fileName);
                if (cer == null) {
                    continue;
                }
                String sn = cer.getSerialNumber().toString(16).toUpperCase();
                if (sn.equals(repeat)) {
                    if (fileName.equals(repeat)) {
                        continue;
                    }
                    File duplicate = new File(jksPath);
                    flag = duplicate.delete();
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 获取JKS文件名称
     *
     * @param context 上下文
     * @param sn      证书序列号
     * @return JKS文件名称
     */
    public static String getJKSFileName(Context context, String sn) {
        String rootPath = FileUtil.getRootPath().getPath();
        String filePath = rootPath + "/sinopec/" + SPUtil.getInstance().getString(SPUtil.GFA_USER);
        FileUtil.createOrExistsDir(filePath);
        //指定路径获取.jks文件
        File f = new File(filePath);
        File[] files = f.listFiles();
        // Returns null when the directory is empty or can't be listed, and "" when no keystore
        // holds sn. Each candidate keystore is fully loaded, so the cost grows with the number of
        // files.
        if (files == null || files.length == 0) {
            return null;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            if (file.getName().contains(".jks")) {
                String fileName = file.getName().split("\\.")[0];
                CertBean bean = new CertBean();
                bean.setUserName(SPUtil.getInstance().getString(SPUtil.GFA_USER));
                X509Certificate cer = CertTools.getCertificate(context, bean, fileName);
                // sn must be uppercase hex to match, the same format installCert uses for file
                // names.
                if (cer != null && cer.getSerialNumber().toString(16).toUpperCase().equals(sn)) {
                    return fileName;
                }
            }
        }
        return "";
    }

    /**
     * 获取对应的证书
     *
     * @param context  上下文
     * @param bean     证书bean
     * @param fileName 文件名称
     * @return 证书
     */
    public static X509Certificate getCertificate(Context context, CertBean bean, String fileName) {
        File jksFile = null;
        try {
            // The keystore file is "<fileName>.jks" in the bean user's directory; the certificate
            // under its first alias is re-parsed through X509Cert from its encoded bytes.
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            //查找保存证书的jks
            String rootPath = FileUtil.getRootPath().getPath();
            String filePath = rootPath + "/sinopec/" + bean.getUserName();
            String jksName = fileName + ".jks";

            jksFile = new File(filePath + File.separator + jksName);
            FileInputStream fileInputStream = new FileInputStream(jksFile);
            store.load(fileInputStream, KEYSTORE_PWD.toCharArray());
            fileInputStream.close();
            Enumeration<String> aliases = store.aliases();
            String keyAlias = aliases.nextElement();
            Certificate cert = store.getCertificate(keyAlias);
            return new X509Cert(cert.getEncoded()).getX509Certificate();
        } catch (Throwable ex) {
            // Any Throwable, such as a missing file, a bad password or an empty keystore, is
            // logged and null is returned, which callers treat as "skip this file".
            ex.printStackTrace();

            LogFileBean logBean = new LogFileBean();
            logBean.setId(null);
            logBean.setCreateTime(DateUtils.dateToString(new Date()));
            logBean.setMessage(Log.getStackTraceString(ex));
            logBean.setStatus("failed");
            logBean.setCode(bean.getCompanyCode());
            logBean.setName(bean.getCompanyName());
            logBean.setType(bean.getType());
            LogPrint.printLog(new Gson().toJson(logBean)+",", FileUtil.getExternalAppPath(context));
            return null;
        }
    }
}
