/*
 * Builds a one-class jar in the application home's lib directory and checks that Pitcher loads the
 * class from it once the crossover is rebuilt.
 */
package com.norvono.dirigible.instrument.loader;

import static org.junit.Assert.assertEquals;

import com.norvono.dirigible.gear.file.properties.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Test;

public class PitcherTest {

	@Test
	public void findsAClassOfAJarInLib() throws Exception {
		File source = Files.createTempDirectory("plugin").toFile();
		File java = new File(source, "Echo.java");
		Files.write(java.toPath(), "package plugin; public class Echo { public String toString() { return \"echo\"; } }".getBytes("UTF-8"));
		// Compiles with the running JDK's compiler into the temporary directory, where the class
		// file lands under plugin/ as its package requires.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", source.getPath(), java.getPath());
		File lib = new File(Environment.getApplicationHome(), "lib");
		lib.mkdirs();
		// The stream closes before rebuildCrossover, so the jar is complete when it is read.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "plugin.jar")))) {
			jar.putNextEntry(new JarEntry("plugin/Echo.class"));
			jar.write(Files.readAllBytes(new File(source, "plugin/Echo.class").toPath()));
		}
		Pitcher.rebuildCrossover();
		assertEquals("echo", Pitcher.getCrossover().getClass("plugin.Echo").getConstructor().newInstance().toString());
	}
}
