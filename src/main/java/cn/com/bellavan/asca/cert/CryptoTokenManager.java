/*
 * Holds a fixed table of crypto tokens keyed by type name. The static initializer fills it once
 * with a single soft token under CryptoToken.BC_SOFT_CRYPT, and every lookup returns that same
 * shared instance.
 */
package cn.com.bellavan.asca.cert;

import cn.com.bellavan.asca.cert.crypto.BCSoftCryptoToken;
import cn.com.bellavan.asca.cert.crypto.CryptoToken;
import cn.com.bellavan.asca.cert.crypto.NoSuchCryptoTypeException;

import java.security.Security;
import java.util.Hashtable;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 密码密钥仓库管理器
 */

public class CryptoTokenManager {
	/**
	 * 密码仓库
	 */
	private static Hashtable<String, CryptoToken> cryptos = new Hashtable<String, CryptoToken>();
	static
	{
		// The provider is added only when no "BC" provider is registered yet, and before the token
		// is created, so it is in place when the token is constructed.
		if(Security.getProvider("BC") == null){
			Security.addProvider(new BouncyCastleProvider());
		}
		//软密码密钥仓库
		cryptos.put(CryptoToken.BC_SOFT_CRYPT, new BCSoftCryptoToken());
	}
	
	/**
	获得密钥仓库
	 @param cryptoType 仓库类型
	 @return {@link CryptoToken}
	 @throws NoSuchCryptoTypeException 仓库类型不存在
	*/
	public static CryptoToken getCryptoToken(String cryptoType)
			throws NoSuchCryptoTypeException {
		// A null type is rejected before the Hashtable lookup; an unknown type raises
		// NoSuchCryptoTypeException instead of returning null.
		if (cryptoType == null) {
			throw new NullPointerException(" The crypto type is " + cryptoType);
		}
		CryptoToken crypto = cryptos.get(cryptoType);

		if (crypto == null) {
			throw new NoSuchCryptoTypeException("The crypto type ["
					+ cryptoType + "] is not found");
		}
		return crypto;
	}
}
