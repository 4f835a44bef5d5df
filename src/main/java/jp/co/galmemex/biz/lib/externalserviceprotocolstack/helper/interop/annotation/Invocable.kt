package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation

/**
 * attach to functions that can be invoked externally.
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Function.from returns null for any function without this annotation, so only annotated members
 * become callable.
 */
annotation class Invocable(
    /** used function name if blank, "${Prefix}${kotlin function name}" */
    val name: String = "")
