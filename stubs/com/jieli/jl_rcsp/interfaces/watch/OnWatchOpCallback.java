// Stand-in for OnWatchOpCallback of the JieLi RCSP SDK (a device SDK that no registry serves).
package com.jieli.jl_rcsp.interfaces.watch;

import com.jieli.jl_rcsp.model.base.BaseError;

public interface OnWatchOpCallback<T> {
    void onSuccess(T result);

    void onFailed(BaseError error);
}
