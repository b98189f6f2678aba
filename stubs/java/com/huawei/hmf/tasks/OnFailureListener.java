// Stand-in for com.huawei.hmf.tasks.OnFailureListener (Huawei Mobile Services' task library).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
