/*
 * Maps string names to factories that build Controllable modules. registerObject must run for a
 * name before obtainObject can return a module for it. A name registered twice keeps only the
 * latest factory.
 */
package com.dalnorix.evs.schedulingcontrol;

import com.dalnorix.evs.schedulingcontrol.base.Controllable;
import com.dalnorix.evs.schedulingcontrol.base.EventCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 可控管理器，会受到定时过程控制打断的类的管理器
 */

public class ControllableManager implements Serializable {

    /**
     * A plain public static HashMap with no synchronization, shared by every caller.
     */
    public static Map<String, IControllableFactory> sFactoryMap = new HashMap<>();

    /**
     * The private constructor leaves only the static methods in use.
     */
    private ControllableManager(){

    }

    /**
     * 注册可打断模块的工厂
     * @param name key
     * @param factory 模块工厂
     */
    public static void registerObject(String name, IControllableFactory factory){
        sFactoryMap.put(name, factory);
    }

    /**
     * 获取可中断模块
     * @param name key
     * @param callback 打断回调
     * @return 可中断模块
     */
    public static Controllable obtainObject(String name, EventCallback callback){
        IControllableFactory factory = sFactoryMap.get(name);

        // An unregistered name gives null; otherwise the callback is handed to the factory's
        // create.
        return factory == null? null:factory.create(callback);
    }

    /**
     * 可中断模块工厂接口
     */
    public interface IControllableFactory{
        Controllable create(EventCallback callback);
    }
}
