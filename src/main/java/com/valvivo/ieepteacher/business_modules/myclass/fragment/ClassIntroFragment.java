/*
 * Shows the class introduction by extending BrowserFragment. newInstance stores the given url and
 * bar strings as fragment arguments under the keys "url" and "bar".
 */
package com.valvivo.ieepteacher.business_modules.myclass.fragment;

import android.os.Bundle;

import com.valvivo.ieepteacher.common.fragment.BrowserFragment;

public class ClassIntroFragment extends BrowserFragment {
    public static ClassIntroFragment newInstance(String url, String bar) {
        ClassIntroFragment fragment = new ClassIntroFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("bar", bar);
        fragment.setArguments(bundle);
        return fragment;
    }
}
