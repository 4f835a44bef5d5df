package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

/**
 * Support [Function] store and search.
 */
abstract class FunctionStore {

    /**
     * add functions that attached [Invocable] annotation to the holder.
     * @param targetInstance target instance that has [Invocable] function
     * @param prefix: function name prefix of all functions in [targetInstance]
     * @return always `this`. you can use builder pattern.
     */
    @JvmOverloads
    fun add(targetInstance: Any, prefix: String = "") : FunctionStore {
        addImpl(targetInstance, prefix)
        return this
    }

    /**
     * add functions that attached [Invocable] annotation to the holder.
     * @param targetInstances target instances that have [Invocable] functions
     * @param prefix: function name prefix of all functions in [targetInstances]
     * @return always `this`. you can use builder pattern.
     */
    @JvmOverloads
    fun add(targetInstances: Array<Any>, prefix: String = ""): FunctionStore {
        // Every instance goes through the single add, so all of them share the same prefix.
        for (arg in targetInstances) add(arg, prefix)
        return this
    }

    /**
     * Subclasses decide how the Invocable functions of targetInstance are collected and stored.
     */
    protected abstract fun addImpl(targetInstance: Any, prefix: String)

    abstract fun <T : Any> find(targetClass: Class<T>) : T?
}
