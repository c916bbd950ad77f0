package cn.com.bellavan.asca.cert;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.com.bellavan.asca.bean.LogFileBean;
import cn.com.bellavan.asca.cert.pkcs.PKCS7;
import cn.com.bellavan.asca.cert.pkcs.PKCSException;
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
    private static final String PASSWORD = "1qaz@WSX";

    public static String createCertRequest(Context context, CertBean certBean) {
        KeyPair keyPair = null;
        String dn = "CN=202cb962ac59075b964b07152d234b70,UID=202cb962ac59075b964b07152d234b70,OU=202cb962ac59075b964b07152d234b70,O=acmesign,C=CN";
        keyPair = PKCSHandler.getInstance().genKeypairByBCSoftToken(2048);

        String PKCS10 = PKCSHandler.getInstance().getPKCS10ByBCSoftToken(dn, keyPair);
        LogFileBean logFileBean;

        try{
            FileWriter writer;

            String folderPath = context.getFilesDir().getPath()
                    + "/acmecorp/" + certBean.getUserName();
            String filePath = certBean.getCompanyCode() + "-" + certBean.getType() + ".txt";
            String keyStr = CompressUtil.compress(keyPair);
            String key = certBean.getUserName() + certBean.getCompanyName() + certBean.getType();
            SPUtil.getInstance().putString(key, keyStr);
            File myFilePath = null;
            if(FileUtil.createOrExistsDir(folderPath)){
                String fullFileName = folderPath + File.separator + filePath;
                myFilePath = new File(fullFileName);
                if(myFilePath.exists()){
                    myFilePath.delete();
                } else {
                    myFilePath.createNewFile();
                }
            }
            writer = new FileWriter(myFilePath);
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
            LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        }

        return PKCS10;
    }

    public static Boolean installCert(Context context, CertBean certBean, String certStr) {
        LogFileBean logFileBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + certBean.getUserName();
        String alias = certBean.getType().isEmpty() ? certBean.getCompanyCode()
                : certBean.getCompanyCode() + "-" + certBean.getType();
        String filePath = alias + ".jks";
        FileUtil.createOrExistsDir(folderPath);
        KeyStore keyStore1 = null;
        File myFilePath = new File(folderPath + File.separator + filePath);
        try {
            PKCS7 p7b = new PKCS7(certStr.getBytes());
            X509Cert[] certs1 = p7b.getCerts();
            X509Certificate[] ch = new X509Certificate[1];
            ch[0] = certs1[0].getX509Certificate();

            PublicKey certPublicKey = certs1[0].getPublicKey();

            keyStore1 = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore1.load(null, null);

            String key = certBean.getUserName() + certBean.getCompanyName() + certBean.getType();
            KeyPair keyPair = (KeyPair) CompressUtil.unCompress(SPUtil.getInstance().getString(key));
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            if (certPublicKey.equals(publicKey)) {
                keyStore1.setKeyEntry(alias, privateKey, PASSWORD.toCharArray(), ch);
                keyStore1.setCertificateEntry(alias + "CertificateEntry", certs1[0].getX509Certificate());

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
            if (myFilePath.exists() || myFilePath.createNewFile()) {
                FileOutputStream out = new FileOutputStream(myFilePath);
                keyStore1.store(out, PASSWORD.toCharArray());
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

    public static List<X509Certificate> getCertList(Context context) {
        CertBean certBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + SPUtil.getInstance().getString("GFA_USER");
        List<X509Certificate> certList = new ArrayList<>();
        FileUtil.createOrExistsDir(folderPath);
        File file = new File(folderPath);
        File[] fileNames = file.listFiles();
        if (fileNames == null || fileNames.length == 0) {
            return certList;
        }

        for (int i = 0; i < fileNames.length; i++) {
            File file1 = fileNames[i];
            if (!file1.isDirectory()) {
                if (file1.getName().contains(".jks")) {
                    certBean = new CertBean();
                    certBean.setUserName(SPUtil.getInstance().getString("GFA_USER"));
                    if (file1.getName().startsWith("-")) {
                        certBean.setCompanyCode(file1.getName().split("-")[0]);
                        certBean.setType(file1.getName().split("\\.")[0].split("-")[1]);
                    } else {
                        certBean.setCompanyCode(file1.getName().split("\\.")[0]);
                        certBean.setType("");
                    }
                    if (getCertificate(context, certBean) != null) {
                        certList.add(getCertificate(context, certBean));
                    }
                }
            }
        }
        return certList;
    }


    public static X509Certificate getCertificate(Context context, CertBean certBean) {
        File myFilePath = null;
        LogFileBean logFileBean;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String folderPath = FileUtil.getRootPath().getPath()
                    + "/acmecorp/" + certBean.getUserName();
            String filePath = null;
            if (certBean.getType().isEmpty()) {
                filePath = certBean.getCompanyCode() + ".jks";
            } else {
                filePath = certBean.getCompanyCode() + "-" + certBean.getType() + ".jks";
            }
            FileUtil.createOrExistsDir(folderPath);
            myFilePath = new File(folderPath + File.separator + filePath);
            FileInputStream in = new FileInputStream(myFilePath);
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            // 取密钥库中第一个别名对应的证书
            String alias = keyStore.aliases().nextElement();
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
        String filePath = null;
        if (certBean.getType().isEmpty()) {
            filePath = certBean.getCompanyCode() + ".jks";
        } else {
            filePath = certBean.getCompanyCode() + "-" + certBean.getType() + ".jks";
        }

        File myFilePath = new File(folderPath + File.separator + filePath);
        if (!myFilePath.exists()) {
            Toast.makeText(context, "检测不到您的证书，无法续签", Toast.LENGTH_SHORT).show();
            return false;
        }

        PrivateKey privateKey = getPrivateKey(context, certBean);
        try {
            PKCS7 p7b = null;
            try {
                p7b = new PKCS7(certStr.getBytes());
            } catch (PKCSException e) {
                throw e;
            }
            X509Cert[] certs1 = p7b.getCerts();
            X509Certificate[] ch = new X509Certificate[1];
            ch[0] = certs1[0].getX509Certificate();
            KeyStore keyStore1 = KeyStore.getInstance(KeyStore.getDefaultType());
            //读取原有的keyStore
            FileInputStream in = new FileInputStream(myFilePath);
            keyStore1.load(in, PASSWORD.toCharArray());
            in.close();
            if (certBean.getType().isEmpty()) {
                keyStore1.deleteEntry(certBean.getCompanyCode());
                keyStore1.setKeyEntry(certBean.getCompanyCode(), privateKey, PASSWORD.toCharArray(), ch);
                keyStore1.setCertificateEntry(certBean.getCompanyCode()
                        + "CertificateEntry", certs1[0].getX509Certificate());
            } else {
                keyStore1.deleteEntry(certBean.getCompanyCode() + "-" + certBean.getType());
                keyStore1.setKeyEntry(certBean.getCompanyCode() + "-" + certBean.getType(),
                        privateKey, PASSWORD.toCharArray(), ch);
                keyStore1.setCertificateEntry(certBean.getCompanyCode() + "-" + certBean.getType()
                        + "CertificateEntry", certs1[0].getX509Certificate());
            }

            if (myFilePath.exists() || myFilePath.createNewFile()) {
                FileOutputStream out = new FileOutputStream(myFilePath);
                keyStore1.store(out, PASSWORD.toCharArray());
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

        return false;
    }

    public static String signMessage(Context context, CertBean certBean, String originStr) {
        if (certBean.getCompanyCode().isEmpty() || certBean.getUserName().isEmpty()) {
            Toast.makeText(context, "参数异常，请重新登录", Toast.LENGTH_SHORT).show();
            return null;
        }
        PrivateKey privateKey = getPrivateKey(context, certBean);
        byte[] signValue = PKCSHandler.getInstance().digestSign(context, originStr, privateKey, certBean);
        X509Certificate certificate = getCertificate(context, certBean);
        if (signValue == null || certificate == null) {
            return null;
        }
        String sign = new String(Base64.encode(signValue));
        LogFileBean logFileBean = new LogFileBean();
        logFileBean.setId(null);
        logFileBean.setCreateTime(DateUtils.dateToString(new Date()));
        logFileBean.setMessage("证书序列号：" + certificate
                .getSerialNumber().toString().toUpperCase() + "-----签名值：" + sign + "-----原文：" + originStr);
        logFileBean.setStatus("success");
        logFileBean.setCode(certBean.getCompanyCode());
        logFileBean.setName(certBean.getCompanyName());
        logFileBean.setType(certBean.getType());
        LogPrint.printLog(new Gson().toJson(logFileBean) + ",", FileUtil.getExternalAppPath(context));
        return sign;
    }

    private static PrivateKey getPrivateKey(Context context, CertBean certBean) {
        PrivateKey privateKey = null;
        LogFileBean logFileBean;
        String folderPath = FileUtil.getRootPath().getPath()
                + "/acmecorp/" + certBean.getUserName();
        String filePath = null;
        if (certBean.getType().isEmpty()) {
            filePath = certBean.getCompanyCode() + ".jks";
        } else {
            filePath = certBean.getCompanyCode() + "-" + certBean.getType() + ".jks";
        }
        folderPath = folderPath + File.separator + filePath;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream in = new FileInputStream(new File(folderPath));
            keyStore.load(in, PASSWORD.toCharArray());
            in.close();
            if (certBean.getType().isEmpty()) {
                privateKey = (PrivateKey) keyStore.getKey(certBean.getCompanyCode(), PASSWORD.toCharArray());
            } else {
                privateKey = (PrivateKey) keyStore.getKey(certBean.getCompanyCode()
                        + "-" + certBean.getType(), PASSWORD.toCharArray());
            }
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

}
