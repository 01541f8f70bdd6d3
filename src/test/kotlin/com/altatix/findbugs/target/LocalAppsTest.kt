/*
 * Covers three helpers for finding apps that run locally. LocalApps.program names a process from
 * its command and arguments. LocalApps.parse turns lsof's field listing into loopback listeners.
 * AppStack.of names an app's stack from its program name or from the manifest files found by
 * walking up from a folder.
 */
package com.altatix.findbugs.target

import com.altatix.findbugs.folder
import kotlin.test.Test
import kotlin.test.assertEquals

class LocalAppsTest {
    @Test
    fun `a process is named by what its interpreter runs`() {
        // An interpreter gets the script, module, main class or jar it runs, followed by its own
        // file name in parentheses. Options such as --inspect and -Xmx1g, and the classpath after
        // -cp, are passed over. Other programs keep just their file name, and a null command gives
        // null.
        val named = mapOf(
            ("/usr/bin/node" to listOf("--inspect", "/srv/app/server.js")) to "server (node)",
            ("C:\\node.exe" to listOf("./app.mjs")) to "app (node)",
            ("/usr/bin/python3.12" to listOf("-m", "http.server", "8000")) to "http.server (python3.12)",
            ("/usr/bin/java" to listOf("-cp", "lib/*", "com.shop.Main")) to "Main (java)",
            ("/usr/bin/java" to listOf("-Xmx1g", "-jar", "/srv/shop.jar")) to "shop.jar (java)",
            ("/usr/bin/node" to emptyList<String>()) to "node",
            ("/usr/sbin/nginx" to listOf("-g", "daemon off;")) to "nginx",
            (null to listOf("x")) to null,
        )
        assertEquals(named, named.keys.associateWith { (command, arguments) -> LocalApps.program(command, arguments) })
    }

    @Test
    fun `lsof's listing gives loopback listeners by port, without our own or ephemeral ones`() {
        val listed = "n127.0.0.1:5000\np100\nn127.0.0.1:3000\nn*:8080\np200\nn[::1]:5173\nn10.0.0.5:9000\nn127.0.0.1:60000\np300\nn127.0.0.1:4000\n"
        assertEquals(
            listOf(
                LocalApps.Listener(100, "127.0.0.1", 3000),
                LocalApps.Listener(null, "127.0.0.1", 5000),
                LocalApps.Listener(200, "[::1]", 5173),
                LocalApps.Listener(100, "127.0.0.1", 8080),
            ),
            LocalApps.parse(listed, "300"),
        )
    }

    @Test
    fun `an app's stack comes from its program or the nearest manifest, not above the folder asked about`() {
        val root = folder(
            "next/package.json" to """{"dependencies": {"react": "18", "next": "14"}}""",
            "vite/package.json" to """{"devDependencies": {"vite": "5"}}""",
            "plain/package.json" to "not json",
            "outer/pom.xml" to "<project/>",
            "outer/inner/a/b/c/d/x" to "",
        )
        // docker-proxy alone gives docker, but node alone gives no stack.
        assertEquals("docker", AppStack.of("docker-proxy", null))
        assertEquals(null, AppStack.of("node", null))
        // A dependency on next wins over react, a vite devDependency gives vite, and a
        // package.json that is not JSON still gives node.
        assertEquals(listOf("next", "vite", "node"), listOf("next", "vite", "plain").map { AppStack.of(null, root.resolve(it)) })
        assertEquals("maven", AppStack.of(null, root.resolve("outer/inner/a")))
        // With no top folder the walk climbs only a few folders: outer's pom.xml, two levels above
        // a, is found, but five levels above d it is not.
        assertEquals(null, AppStack.of(null, root.resolve("outer/inner/a/b/c/d")))
        // A given top folder ends the search there, and the root case below shows that it also
        // lifts the depth limit.
        assertEquals(null, AppStack.of(null, root.resolve("outer/inner/a"), root.resolve("outer/inner")))
        assertEquals("maven", AppStack.of(null, root.resolve("outer/inner/a/b/c/d"), root))
    }
}
