package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation

/**
 * attach a function that has already been existed before a specific version
 */
@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER)
/**
 * Without this annotation a target counts as introduced in version 1; deleted 0 means it was never
 * deleted.
 */
annotation class ProtocolVersion(
    /** the version which deleted this target */
    val deleted: Int = 0,

    /** the version which introduced this target */
    val value: Int)
