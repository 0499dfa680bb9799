// Stand-in helper (stubs/): the launcher that NodeService executes as its node binary,
// `<nativeLibraryDir>/libomnarc_node.so`. It is a shell script that starts the node stand-in
// (NodeStub.kt) with the arguments it was given, on this JVM's class path.
package org.syravex.stubs

import java.io.File

/** Writes dir/libomnarc_node.so; `org` is the organization data file the node stand-in reads. */
fun installNodeLauncher(dir: File, org: File? = null): File {
    dir.mkdirs()
    val java = File(System.getProperty("java.home"), "bin/java").path
    val script = File(dir, "libomnarc_node.so")
    script.writeText(
        "#!/bin/sh\n# Stand-in for the node agent: runs org.syravex.stubs.NodeStub with the agent's arguments.\n" +
            (org?.let { "export SYRAVEX_STUB_ORG='${it.absolutePath}'\n" } ?: "") +
            "exec '$java' -Xmx96m -XX:+UseSerialGC -XX:TieredStopAtLevel=1 -cp '${System.getProperty("java.class.path")}' " +
            "org.syravex.stubs.NodeStub \"\$@\"\n",
    )
    script.setExecutable(true)
    return script
}
