// Stand-in for work-runtime-ktx's OneTimeWorkRequestBuilder: work-runtime-ktx is served only in
// versions built by a Kotlin too new for this compiler.
package androidx.work

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
