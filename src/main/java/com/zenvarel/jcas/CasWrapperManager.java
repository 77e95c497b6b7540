/*
 * Finds which CA systems the device's MediaCas plugins support, loads vendor code reflectively
 * from JCasBuilder, and creates and caches CasWrapper instances. The constructor reads the EMM
 * filtering mode and the content-rating flag from that builder. prepare(context) must run before
 * createCasWrapper: without it the supported-id set stays empty and createCasWrapper returns null.
 * prepare fills that set, creates and prepares the project listener, and builds the factory array.
 * createCasWrapper reuses a cached wrapper per caller id and CA system id when caching is
 * configured. Otherwise it asks the first factory that claims the id. releaseCasWrappers and
 * release close the cached wrappers.
 */
package com.zenvarel.jcas;

import android.content.Context;
import android.media.MediaCas;
import android.media.MediaCasException;

import androidx.annotation.VisibleForTesting;

import com.zenvarel.jcas.dtvcommon.configuration.DtvConfig;
import com.zenvarel.jcas.dtvcommon.log.DtvLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CasWrapperManager {
    // Find an implementation and pass parameter!
    private static final String J_CAS_BUILDER = "com.zenvarel.jcas.JCasBuilder";
    protected Context mContext;
    private CasProjectListener mProjectListener = null;
    private final CasProjectListener.CommandCallback mCommandCallback;
    /**
     * Loader captured on the constructing thread. The factory and listener lookups fall back to it
     * when the current thread has no context class loader.
     */
    private ClassLoader mAM_Loader;

    // Note: The order of Cas factory array also determine the priority, from high to low.
    private CasWrapperFactory[] mCasWrapperFactories;

    /**
     * Starts empty, so canSupport and createCasWrapper reject every id until prepare fills the set
     * from the plugins.
     */
    private Set<Integer> mSupportCaSystemIdSet = new HashSet<>();

    @VisibleForTesting
    final HashMap<String, HashMap<Integer, CasWrapper>> mCasWrapperMap = new HashMap<>();

    private final int mEmmFilteringMode;
    private final boolean mCasContentRatingEnabled;

    public CasWrapperManager(CasProjectListener.CommandCallback receiver) {
        mCommandCallback = receiver;
        // Both values are read once here, through the constructing thread's context class loader,
        // and are never refreshed.
        mEmmFilteringMode = checkEmmFilteringMode();
        mCasContentRatingEnabled = checkCasContentRatingEnabled();
        mAM_Loader = Thread.currentThread().getContextClassLoader();
    }

    public CasProjectListener getProjectListener() {
        return mProjectListener;
    }

    public void prepare(Context context) {
        mContext = context;
        mSupportCaSystemIdSet = getPluginSupportCaSystemId();
        // With no plugins prepare stops early. No listener or factories are created, so
        // getVendorConfig returns null and getDefaultCaSystemIds returns an empty set.
        if (mSupportCaSystemIdSet == null || mSupportCaSystemIdSet.isEmpty()) {
            return;
        }

        // The listener is created before the factories because createCasWrapperFactory calls
        // getVendorConfig, which needs the listener's vendor name.
        mProjectListener = createCasProjectListener();
        if (mProjectListener != null) {
            mProjectListener.setCommandCallback(mCommandCallback);
            mProjectListener.onPrepare(context);
        }
        mCasWrapperFactories = createCasWrapperFactory();
    }

    public void release() {
        // Closes every cached wrapper, then empties each inner map and the outer map. The project
        // listener is notified last.
        for (Map.Entry<String, HashMap<Integer, CasWrapper>> entry : mCasWrapperMap.entrySet()) {
            HashMap<Integer, CasWrapper> casWrapperMap = entry.getValue();
            for (Map.Entry<Integer, CasWrapper> e : casWrapperMap.entrySet()) {
                CasWrapper casWrapper = e.getValue();
                if (casWrapper != null) {
                    casWrapper.close();
                }
            }
            casWrapperMap.clear();
        }
        mCasWrapperMap.clear();
        if (mProjectListener != null) {
            mProjectListener.onRelease();
        }
    }

    public Set<Integer> getDefaultCaSystemIds() {
        Set<Integer> systemIds = new HashSet<>();
        if (mCasWrapperFactories != null) {
            for (CasWrapperFactory factory : mCasWrapperFactories) {
                // Factories reporting INVALID_CA_SYSTEM_ID (-1) are skipped, and duplicate ids
                // collapse in the set.
                if (factory.getDefaultCaSystemId() != CasWrapperFactory.INVALID_CA_SYSTEM_ID) {
                    systemIds.add(factory.getDefaultCaSystemId());
                }
            }
        }

        return systemIds;
    }

    @VisibleForTesting
    Set<Integer> getPluginSupportCaSystemId() {
        Set<Integer> supportCaSystemId = new HashSet<>();
        // Every id reported by MediaCas.enumeratePlugins is added; a null array yields an empty
        // set.
        MediaCas.PluginDescriptor[] plugins = MediaCas.enumeratePlugins();
        if (plugins != null) {
            for (MediaCas.PluginDescriptor plugin : plugins) {
                supportCaSystemId.add(plugin.getSystemId());
            }
        }
        return supportCaSystemId;
    }

    @VisibleForTesting
    CasWrapperFactory[] createCasWrapperFactory() {
        String config = getVendorConfig();
        Class<?> setupBuilder = null;
        CasWrapperFactory[] factory = null;
        DtvLog.d("JCas", "[AM]createCasWrapperFactory");
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                DtvLog.w("JCas", "[AM]getContextClassLoader returns null");
            }
            // Uses the loader captured in the constructor when the current thread has no context
            // class loader.
            setupBuilder = loader == null ? mAM_Loader.loadClass(J_CAS_BUILDER) :
                           loader.loadClass(J_CAS_BUILDER);

            Method method = setupBuilder.getMethod("createFactory", String.class);
            factory = (CasWrapperFactory[]) method.invoke(setupBuilder, config);
            if (factory == null) {
                DtvLog.w("JCas", "createFactory returns null");
            }
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            // Reflective failures leave factory null. getCasWrapperFactory then finds nothing, so
            // canSupport returns false for every id.
            e.printStackTrace();
            DtvLog.e("JCas", "can't find createFactory method");
        }

        return factory;
    }

    @VisibleForTesting
    CasProjectListener createCasProjectListener() {
        Class<?> setupBuilder = null;
        DtvLog.d("JCas", "[AM]createCasProjectListener");
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                DtvLog.w("JCas", "[AM]getContextClassLoader returns null");
            }
            setupBuilder = loader == null ? mAM_Loader.loadClass(J_CAS_BUILDER) :
                           loader.loadClass(J_CAS_BUILDER);

            Method method = setupBuilder.getMethod("createListener");
            // A null receiver means createListener must be a static method; otherwise invoke
            // throws.
            CasProjectListener listener = (CasProjectListener) method.invoke(null);
            if (listener == null) {
                DtvLog.w("JCas", "createListener fail");
            }
            return listener;
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            DtvLog.e("JCas", "can't find createListener method");
        }

        return null;
    }

    protected boolean canSupport(int caSystemId) {
        // An id must pass two checks: a device plugin supports it, and some factory claims it.
        if (!mSupportCaSystemIdSet.contains(caSystemId)) {
            DtvLog.w("JCas", "no matched ca plugin for ca system id: %d", caSystemId);
            return false;
        }

        CasWrapperFactory factory = getCasWrapperFactory(caSystemId);
        return factory != null;
    }

    private CasWrapperFactory getCasWrapperFactory(int caSystemId) {
        CasWrapperFactory factory = null;
        if (mCasWrapperFactories != null) {
            // Returns the first factory that claims the id, or null if none does or the factories
            // were never built.
            for (CasWrapperFactory casWrapperFactory : mCasWrapperFactories) {
                if (casWrapperFactory.canSupport(caSystemId)) {
                    factory = casWrapperFactory;
                    break;
                }
            }
        }
        return factory;
    }

    private Integer checkEmmFilteringMode() {
        Class<?> setupBuilder = null;
        // The default EMM_FILTERING_ON_TUNE is kept when the loader is null or the reflective call
        // fails. Unlike the factory and listener lookups there is no fallback loader here, because
        // the constructor calls this before mAM_Loader is assigned.
        Integer emmFilteringMode = CasManager.EMM_FILTERING_ON_TUNE;
        DtvLog.d("JCas", "[AM]checkEmmFilteringMode");
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                DtvLog.w("JCas", "[AM]getContextClassLoader returns null");
                return emmFilteringMode;
            }

            setupBuilder = loader.loadClass(J_CAS_BUILDER);

            Method method = setupBuilder.getMethod("getEmmFilteringMode");
            emmFilteringMode = (Integer) method.invoke(null);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            DtvLog.e("JCas", "can't find getEmmFilterMode method");
        }

        DtvLog.i("JCas", "emmFilteringMode: " + emmFilteringMode);
        return emmFilteringMode;
    }

    private Boolean checkCasContentRatingEnabled() {
        Class<?> setupBuilder = null;
        // Defaults to false when the loader is missing or the reflective call fails.
        Boolean casContentRatingEnabled = false;
        DtvLog.d("JCas", "[AM]checkCasContentRatingEnabled");
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                DtvLog.w("JCas", "[AM]getContextClassLoader returns null");
                return casContentRatingEnabled;
            }
            setupBuilder = loader.loadClass(J_CAS_BUILDER);

            Method method = setupBuilder.getMethod("getCasContentRatingEnabled");
            casContentRatingEnabled = (Boolean) method.invoke(null);
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
            DtvLog.e("JCas", "can't find getCasContentRatingEnabled method");
        }

        DtvLog.i("JCas", "getCasContentRatingEnabled: " + casContentRatingEnabled);

        return casContentRatingEnabled;
    }

    protected int getEmmFilteringMode() {
        return mEmmFilteringMode;
    }

    /**
     * Returns the vendor's config from the CAS settings table, or null without listener or context.
     */
    @VisibleForTesting
    public String getVendorConfig() {
        if (mProjectListener != null) {
            String vendorName = mProjectListener.getCasVendorName();
            // For example, vendor name "abc" yields the key "cas.abc.config".
            String configKey = "cas." + vendorName + ".config";

            if (mContext != null) {
                // A new CasResolver is built for each lookup.
                return new CasResolver(mContext).getSingleValue(configKey);
            }
        }

        return null;
    }

    public boolean getCasContentRatingEnabled() {
        return mCasContentRatingEnabled;
    }

    public Set<Integer> getSupportCaSystemIdSet() {
        return mSupportCaSystemIdSet;
    }

    protected CasWrapper createCasWrapper(String id, int caSystemId, String tvInputSessionId,
                                          int tvInputUseCase, CasWrapper.EventListener listener, int channelId) throws MediaCasException {
        // Unsupported ids return null before the cache or the factories are consulted.
        if (!mSupportCaSystemIdSet.contains(caSystemId)) {
            DtvLog.e("JCas", "no matched ca plugin for ca system id: %d", caSystemId);
            return null;
        }

        HashMap<Integer, CasWrapper> casWrapperMap = null;
        // The caching setting is read from DtvConfig on every call, both for lookup and for
        // storing.
        if (DtvConfig.get().cas.useCasWrapperCache) {
            casWrapperMap = mCasWrapperMap.get(id);
        }
        if (casWrapperMap != null) {
            CasWrapper recordedCasWrapper = casWrapperMap.get(caSystemId);
            if (recordedCasWrapper != null) {
                DtvLog.i("JCas", "found recorded casWrapper");
                // A cached wrapper gets the new channel id but keeps the listener and
                // tvInputSessionId it was created with.
                recordedCasWrapper.setChannelId(channelId);
                return recordedCasWrapper;
            }
        }

        CasWrapper casWrapper = null;
        CasWrapperFactory factory = getCasWrapperFactory(caSystemId);
        if (factory != null) {
            String casWrapperConfig = getVendorConfig();
            DtvLog.i("JCas", "create a new CasWrapper for caSystemId:0x%x", caSystemId);
            // tvInputUseCase is passed into the factory's priorityHint parameter.
            casWrapper = factory.createCasWrapper(mContext, caSystemId, casWrapperConfig,
                    tvInputSessionId, tvInputUseCase);
            if (casWrapper != null) {
                casWrapper.setChannelId(channelId);
                casWrapper.setCasListener(listener);
                if (DtvConfig.get().cas.useCasWrapperCache) {
                    HashMap<Integer, CasWrapper> wrapperMap = mCasWrapperMap.get(id);
                    if (wrapperMap == null) {
                        // The inner map for a caller id is created with its first wrapper. Putting
                        // it back into the outer map is harmless when it already existed.
                        wrapperMap = new HashMap<>();
                    }
                    wrapperMap.put(caSystemId, casWrapper);
                    mCasWrapperMap.put(id, wrapperMap);
                }
            } else {
                DtvLog.e("JCas", "can't create casWrapper in factory");
            }
        } else {
            DtvLog.e("JCas", " can't find casWrapperFactory");
        }

        return casWrapper;
    }

    protected void releaseCasWrappers(String id) {
        // Unknown ids are ignored. For a known id each wrapper is closed and the entry removed, so
        // the next createCasWrapper call builds fresh wrappers.
        HashMap<Integer, CasWrapper> casWrapperMap = mCasWrapperMap.get(id);
        if (casWrapperMap != null) {
            for (Map.Entry<Integer, CasWrapper> e : casWrapperMap.entrySet()) {
                CasWrapper casWrapper = e.getValue();
                if (casWrapper != null) {
                    casWrapper.close();
                }
            }
            casWrapperMap.clear();
            mCasWrapperMap.remove(id);
        }
    }

}
