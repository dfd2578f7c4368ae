package com.valvivo.ieepteacher.common.fragment;

import android.support.v4.app.Fragment;

/**
 * 各页面碎片的基类
 */
public class BaseFragment extends Fragment {
}
