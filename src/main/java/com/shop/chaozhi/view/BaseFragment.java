/*
 * Base fragment whose back handler returns false, leaving the back press to the host.
 */
package com.shop.chaozhi.view;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    //处理外部返回事件，在Fragment内部消化完在返回true，拦截外部处理；未处理返回false，由外部处理。
    public boolean onBackPressed() {
        return false;
    }
}
