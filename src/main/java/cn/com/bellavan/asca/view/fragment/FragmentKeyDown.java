package cn.com.bellavan.asca.view.fragment;

import android.view.KeyEvent;

/**
 * Declares a key-down callback for fragments that takes the key code and event and returns a
 * boolean.
 */
public interface FragmentKeyDown {
    boolean onFragmentKeyDown(int keyCode, KeyEvent event);
}
