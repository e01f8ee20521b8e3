/*
 * Drives a cache-then-network load and publishes each stage as a Resource on one MediatorLiveData.
 * handle() marks the result as loading and reads the local source, and the first local value goes
 * to shouldFetch. When no fetch is needed, the local source keeps feeding the result with code
 * 2000. Otherwise local values are shown as loading while createCall runs with getCacheKey(). A
 * response with data is saved on the disk executor and the reloaded source then feeds success,
 * while a response without data pairs local data with the response's error.
 */
package com.melnoren;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.heytap.usercenter.accountsdk.utils.StatusCodeUtil;
import com.platform.usercenter.basic.core.mvvm.AppExecutors;
import com.platform.usercenter.basic.core.mvvm.CoreResponse;
import com.platform.usercenter.basic.core.mvvm.EqualsUtil;
import com.platform.usercenter.basic.core.mvvm.Resource;

import handler.RequestHandler;

public abstract class NetworkBoundResource<ResultType, RequestType> implements RequestHandler {

    /**
     * This is the single output stream, and every stage is written to it through
     * setResultIfChanged.
     */
    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();

    private final AppExecutors appExecutors = AppExecutors.getInstance();

    /**
     * Holds the local source that feeds the result after a decision. loadLocalData removes it
     * first, so a repeated handle() does not leave the older source attached.
     */
    private LiveData<ResultType> cachedSource;

    public NetworkBoundResource() {
    }

    /**
     * The loading state with no data is set before the local read, so observers see loading even
     * when the cache answers at once.
     */
    @Override
    public void handle() {
        //初始状态
        setResultIfChanged(Resource.loading(null));
        //加载缓存数据
        loadLocalData();
    }

    public abstract void saveCallResult(RequestType item);

    /**
     * The default returns getData(). It is called on the disk thread just before saveCallResult,
     * and only for responses whose getData() is non-null.
     */
    public RequestType extractData(CoreResponse<RequestType> response) {
        return response.getData();
    }

    public abstract boolean shouldFetch(ResultType data);

    public abstract LiveData<ResultType> loadFromDb();

    public abstract LiveData<CoreResponse<RequestType>> createCall(String cacheKey);

    public void onFetchFailed() {
    }

    public abstract String getCacheKey();

    private void loadLocalData() {
        if (cachedSource != null) {
            result.removeSource(cachedSource);
        }
        final LiveData<ResultType> dbSource = loadFromDb();
        result.addSource(dbSource, new Observer<ResultType>() {
            @Override
            public void onChanged(ResultType data) {
                // The source is detached after its first value, so shouldFetch runs only once.
                // MediatorLiveData throws if the same source is added again with a different
                // observer, so the re-adds below depend on this removal.
                result.removeSource(dbSource);
                if (shouldFetch(data)) {
                    observeSourcesOf(dbSource);
                } else {
                    cachedSource = dbSource;
                    result.addSource(dbSource, new Observer<ResultType>() {
                        @Override
                        public void onChanged(ResultType newData) {
                           // When the cache is used without fetching, every value carries the
                           // fixed code 2000 and the message StatusCodeUtil matches to it.
                           setResultIfChanged(Resource.create(Integer.parseInt("2000"), StatusCodeUtil.matchResultMsg("2000"), newData));
                        }
                    });
                }
            }
        });
    }

    private void setResultIfChanged(Resource<ResultType> newValue) {
        // EqualsUtil compares newValue with what result.e() returns, and result.n() is skipped
        // when they are equal.
        if (!EqualsUtil.equals(result.e(), newValue)) {
            result.n(newValue);
        }
    }

    //监听数据来源：拿取数据源的变化，也就是数据库数据的变化
    private void observeSourcesOf(final LiveData<ResultType> dbSource) {
        // The call is created with getCacheKey() as its argument before the local source is
        // observed again.
        final LiveData<CoreResponse<RequestType>> apiSource = createCall(getCacheKey());
        //监听从数据库读取本地数据
        this.result.addSource(dbSource, new Observer<ResultType>() {
            @Override
            public void onChanged(ResultType newData) {
                // Until the network answers, each local value is reported as loading with that
                // value as its data.
                setResultIfChanged(Resource.loading(newData));
            }
        });
        //发起网络请求拿取网络数据并写入数据库
        this.result.addSource(apiSource, new Observer<CoreResponse<RequestType>>() {
            @Override
            public void onChanged(final CoreResponse<RequestType> response) {
                //把事件都移除
                result.removeSource(apiSource);
                // Both sources are detached on the first response, so later emissions are ignored
                // and dbSource can be added again with a new observer in the failure branch.
                result.removeSource(dbSource);
                // Only the presence of data decides between saving the result and reporting a
                // failure.
                if (response.getData() != null) {
                    //在子线程写数据库
                    appExecutors.diskIO().execute(new Runnable() {
                        @Override
                        public void run() {
                            saveCallResult(extractData(response));
                            //在主线程重新读存到数据库的数据
                            appExecutors.mainThread().execute(new Runnable() {
                                // Saving runs on the disk thread, and this step returns to the
                                // main thread, where MediatorLiveData.addSource must be called. A
                                // fresh loadFromDb() reads the saved data back and reports it as
                                // success, and the old dbSource is not attached again on this
                                // path.
                                @Override
                                public void run() {
                                    //请求成功，重新订阅这部份的数据。
                                    cachedSource = loadFromDb();
                                    //监听网络数据从存储到数据库重新读出的数据
                                    result.addSource(cachedSource, new Observer<ResultType>() {
                                        @Override
                                        public void onChanged(ResultType newData) {
                                            //响应相应的结果
                                          setResultIfChanged(Resource.success(newData));
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    onFetchFailed();
                    // onFetchFailed does nothing by default. The local data, which may be null, is
                    // still delivered together with the failure code.
                    cachedSource = dbSource;
                    //监听从数据库读取本地数据
                    result.addSource(cachedSource, new Observer<ResultType>() {
                        @Override
                        public void onChanged(ResultType newData) {
                            //返回相应的错误数据
                            if (response.getError() != null) {
                                // A non-null getError() takes precedence. Otherwise the response's
                                // own code and message are used.
                                setResultIfChanged(Resource.create(response.getError().code, response.getError().message, newData));
                            } else {
                                setResultIfChanged(Resource.create(response.getCode(), response.message, newData));
                            }
                        }
                    });
                }
            }
        });
    }

    //结果广播
    @Override
    public LiveData<Resource<ResultType>> asLiveData() {
        return result;
    }

}
