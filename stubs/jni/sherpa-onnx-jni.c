/* Stand-in for sherpa-onnx's JNI library: empty, so that System.loadLibrary("sherpa-onnx-jni")
 * succeeds. The engine's Kotlin classes are stand-ins in stubs/java/com/k2fsa/sherpa/onnx and
 * declare no native methods. The build compiles this with gcc into target/jni. */
