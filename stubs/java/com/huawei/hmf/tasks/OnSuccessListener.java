// Stand-in for com.huawei.hmf.tasks.OnSuccessListener (Huawei Mobile Services' task library).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
