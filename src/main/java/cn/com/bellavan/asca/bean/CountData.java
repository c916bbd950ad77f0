package cn.com.bellavan.asca.bean;

/**
 * Type of {@link Result}'s "data" field. No answer the app handles fills it.
 */
public class CountData {
}
