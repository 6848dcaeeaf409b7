/*
 * Process-wide cache of which user ids have already been granted a given URL string; SSOAgent
 * checks it before asking the SSO server and adds to it only after a positive answer. getUrlPerm
 * returns the user id when it is listed, otherwise null, and the class has no way to remove
 * entries.
 */
package com.dallanex.sso.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SSOCache {

    private static Map<String,List<String>> urlPermCache=new ConcurrentHashMap<String,List<String>>();
    
    private static final ReentrantLock lock = new ReentrantLock(true);
    
    public static String getUrlPerm(String url,String userId){
       List<String> l=urlPermCache.get(url);
       if(l==null){
           return null;
       }else{
           for(String uId:l){
               if(uId.equals(userId)){
                   return userId;
               }
           }
           return null;
       }
    }
    
    public static void putUrlPerm(String url,String userId){
        // The fair lock makes the get, create and put sequence atomic among writers, so two first
        // writers for one URL cannot each create a list and lose one id; readers do not take it.
        lock.lock();
        try {
            List<String> l=urlPermCache.get(url);
            if(l==null){
                l=new CopyOnWriteArrayList<String>();
            }
            l.add(userId);
            urlPermCache.put(url, l);
        }finally{
            lock.unlock();
        }
    }
}
