package io.fenteno.storage.userData

@RequiresOptIn(message = "Internal Fenteno API, not meant for apps.", level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class InternalFentenoApi
