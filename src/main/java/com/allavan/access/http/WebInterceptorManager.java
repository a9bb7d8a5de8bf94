/*
 * Keeps an ordered registry of web interceptors, built once from the handler entries of
 * handler-web.xml in the application config directory when the singleton is created. Two parallel
 * lists hold each config and its instantiated interceptor at the same index. Each mutating method
 * changes both lists under a fair read-write lock, so the pairing holds. addInterceptorConfig
 * places an entry either at its explicit sort index or, for default-indexed entries, in arrival
 * order between explicit ones. For each request, createChain walks the lists in that order and
 * collects the interceptors whose URL patterns match the request path.
 */
package com.allavan.access.http;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.access.http.impl.WebInterceptorChainImpl;
import com.peldelia.ext.access.http.HttpUrlHelper;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerModel;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * <p>描述:WebInterceptor的配置管理器<p/>
 */
public class WebInterceptorManager {
    
    private static final Logger logger = TraceLoggerFactory.getLogger(WebInterceptorManager.class);
    
    /**
     * Created during class initialisation, so the constructor's config load runs once, on first
     * use of the class.
     */
    public static final WebInterceptorManager INSTANCE = new WebInterceptorManager();
    
    /**
     * Index i here always pairs with index i in interceptors; lookups by id search this list and
     * then read the interceptor at the same position.
     */
    private List<WebInterceptorConfig> configs = new ArrayList<WebInterceptorConfig>();
    
    private List<IWebInterceptor> interceptors = new ArrayList<IWebInterceptor>();
    
    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order, so a writer is not
     * held off indefinitely by a stream of createChain readers.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    
    private WebInterceptorManager(){
        readConfigFile();
    }
    
    private void readConfigFile(){
        File configDir = new File(ApplicationContext.getInstance().getApplicationConfigPath());
        HandlerRegistry<IWebInterceptor> inteceptorRegistry = HandlerRegistry.load(
                WebInterceptorManager.class.getClassLoader(), 
                configDir, 
                "handler-web.xml", 
                IWebInterceptor.class, 
                "handler", 
                "id", 
                "class",
                "sortIdx",
                100,
                false);
        // Each effective handler is turned into a config; a failure on one entry is caught and
        // logged, so the remaining entries still load.
        for(HandlerModel<IWebInterceptor> model:inteceptorRegistry.getEffectiveHandlerModels()){
            try {
                Element handlerElement = model.getHandlerElement();
                String className = handlerElement.getAttribute("class");
                String pattern = handlerElement.getAttribute("pattern"); 
                WebInterceptorConfig config = new WebInterceptorConfig();
                config.setFilterId(model.getId());
                config.setClassName(className);
                // DOM getAttribute returns an empty string for an absent attribute, so the pattern
                // is set only when the entry actually declares one.
                if(pattern!=null && !pattern.equals("")){
                    config.setPattern(pattern);
                }
                int idx = model.getIndex();
                // Entries with a negative sortIdx are logged and skipped and never reach
                // addInterceptorConfig.
                if(idx<0){
                    logger.error("the WebInterceptor's sortIdx not allow lower than 0!");
                    continue;
                }
                config.setSortIdx(idx);
                addInterceptorConfig(config);
            } catch (Exception e) {
                logger.error("the WebInterceptor config has error!",e);
            }
        }  
    }
    
    /**
     * 添加过滤器配置
     * @param config
     */
    public void addInterceptorConfig(WebInterceptorConfig config){
        lock.writeLock().lock();
        try{
            // The interceptor is instantiated before either list is touched, so a class that fails
            // to load or construct leaves both lists unchanged; the exception still propagates
            // after the lock is released in finally.
            IWebInterceptor interceptor = createInterceptor(config.getClassName());
            if(config.isDefaultSortIdx()){
                //如果是缺省排序,则按顺序安装
                int willAddPos = 0;
                boolean added = false; 
                // Inserts before the first explicitly indexed config whose sortIdx exceeds its
                // position. E.g. with explicit sortIdx 0 and 5, i=0 fails (0>0) and i=1 succeeds
                // (5>1), so the new config lands at position 1, between them.
                for(int i = 0, length = configs.size(); i<length;i++){
                    WebInterceptorConfig comparedConfig = configs.get(i);
                    if(comparedConfig.getSortIdx()>willAddPos && !comparedConfig.isDefaultSortIdx()){
                        configs.add(willAddPos, config);
                        interceptors.add(willAddPos,interceptor);
                        if (logger.isDebugEnabled()){
                            logger.debug("add WebInterceptor[" + config.getClassName() + "] for pattern ["
                                            + config.getPattern() + "],the pos is [" + willAddPos + "]!");  
                        }
                        added = true;
                        break;
                    }
                    willAddPos++;
                }
                // No such config was found, so willAddPos equals the list size and the config is
                // appended.
                if(!added){
                    configs.add(willAddPos, config);
                    interceptors.add(willAddPos,interceptor);
                    if (logger.isDebugEnabled()){
                        logger.debug("add WebInterceptor[" + config.getClassName() + "] for pattern ["
                                        + config.getPattern() + "],the pos is [" + willAddPos + "]!");  
                    }
                }
            }else{
                int idx = config.getSortIdx();
                try{
                    // List.add accepts any index from 0 to size, so the config goes straight to
                    // that position and later entries shift right; a larger index throws and falls
                    // through to the search below.
                    configs.add(idx, config);
                    interceptors.add(idx,interceptor);
                    if (logger.isDebugEnabled()){
                        logger.debug("add WebInterceptor[" + config.getClassName() + "] for pattern ["
                                        + config.getPattern() + "],the pos is [" + idx + "]!");  
                    }
                }catch(IndexOutOfBoundsException e){
                    // Starts at the end so the config is appended when no existing entry outranks
                    // it.
                    int willAddPos = configs.size(); 
                    for(int i = 0, length = configs.size(); i<length;i++){
                        WebInterceptorConfig comparedConfig = configs.get(i);
                        int comparedIdx = comparedConfig.getSortIdx();
                        // A default-indexed config is compared by its current position instead of
                        // its sortIdx. E.g. explicit 0 at position 0 and a default entry at
                        // position 1, with idx 7: neither 0 nor 1 exceeds 7, so the new config is
                        // appended at 2.
                        if(comparedConfig.isDefaultSortIdx()){
                            comparedIdx = i;
                        }
                        if(comparedIdx>idx){
                            willAddPos = i;
                            break;
                        }
                    }
                    configs.add(willAddPos, config);
                    interceptors.add(willAddPos,interceptor);
                    if (logger.isDebugEnabled()){
                        logger.debug("add WebInterceptor[" + config.getClassName() + "] for pattern ["
                                        + config.getPattern() + "],the pos is [" + willAddPos + "]!");  
                    }
                }
            }
        }finally{
            lock.writeLock().unlock();
        }
    }
    
    /**
     * 根据索引删除filter
     * @param idx
     */
    public WebInterceptorConfig removeInterceptorConfig(int idx){
        lock.writeLock().lock();
        try{
            if (idx < 0) {
                throw new IllegalArgumentException("idx < 0!,the idx is " + idx);
            }
            // Removing from interceptors first means an out-of-range idx throws
            // IndexOutOfBoundsException before configs changes, keeping the two lists paired.
            this.interceptors.remove(idx);
            return this.configs.remove(idx);
        }finally{
            lock.writeLock().unlock();
        }
    }
    
    /**
     * 根据过滤器id删除过滤器配置
     * @param filterId
     */
    public WebInterceptorConfig removeInterceptorConfig(String filterId){
        if (filterId == null || filterId.equals("")) {
            throw new IllegalArgumentException("filterId is null or is ''!");
        }
        int idx = -1;
        // The write lock covers both the search and the removal, which takes it again.
        lock.writeLock().lock();
        try{
            for (int i = 0, length = configs.size(); i < length; i++) {
                WebInterceptorConfig config = configs.get(i);
                if (filterId.equals(config.getFilterId())) {
                    idx = i;
                    break;
                }
            }
            // Returns null when no config carries the id.
            if(idx!=-1){
                return removeInterceptorConfig(idx);
            }
        }finally{
            lock.writeLock().unlock();
        }
        return null;
    }
    
    /**
     * 根据过滤器id获取过滤器
     * @param filterId
     * @return
     */
    public IWebInterceptor getInterceptor(String filterId) {
        if (filterId == null || filterId.equals("")) {
            throw new IllegalArgumentException("filterId is null or is ''!");
        }
        int idx = -1;
        lock.readLock().lock();
        try{
            for (int i = 0, length = configs.size(); i < length; i++) {
                WebInterceptorConfig config = configs.get(i);
                if (filterId.equals(config.getFilterId())) {
                    idx = i;
                    break;
                }
            }
            // Null when the id is unknown; the returned instance is the same object that
            // createChain puts into every matching chain.
            if(idx>=0){
                return interceptors.get(idx);
            }
        }finally{
            lock.readLock().unlock();
        }
        return null;
    }
    
    /**
     * 创建Chain的对象
     * @param request
     * @param response
     * @return
     */
    public IWebInterceptorChain createChain(HttpServletRequest request, HttpServletResponse response){
        WebInterceptorChainImpl chain = new WebInterceptorChainImpl();
        // The request URL is resolved outside the lock; only the list walk runs under the read
        // lock.
        String servletPath = HttpUrlHelper.getRequestUrl(request,response);
        lock.readLock().lock();
        try{
            // The chain receives matching interceptors in list order, so sort position decides
            // their order within the chain.
            for (int i = 0, length = configs.size(); i < length; i++) {
                WebInterceptorConfig config = configs.get(i);
                String[] patterns = config.getPattern();
                for(String pattern:patterns){
                    if(HttpUrlHelper.matchFiltersURL(pattern,servletPath)){
                        IWebInterceptor interceptor = interceptors.get(i);
                        chain.addInterceptor(interceptor);
                    }
                }
            }
        }finally{
            lock.readLock().unlock();
        }
        return chain;
    }

    /**
     * 创建过滤器的对象
     * @param className
     * @return
     */
    private IWebInterceptor createInterceptor(String className){
        Class clazz = null;
        try{
            // Tries the loader of this class first, then the thread context loader; if both fail,
            // the second failure is wrapped in a RuntimeException.
            clazz = Class.forName(className);
        }catch(Exception e){
            try {
                clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
        // The class must implement IWebInterceptor and have an accessible no-argument constructor
        // for newInstance; any other class raises IllegalArgumentException.
        if(IWebInterceptor.class.isAssignableFrom(clazz)){
            try{
                return (IWebInterceptor) clazz.newInstance();
            }catch(Exception e){
                throw new RuntimeException(e); 
            }
        }
        throw new IllegalArgumentException("the class[" + className + "] not implements [" +
                        IWebInterceptor.class.getName() +
                        "]");
    }
}
