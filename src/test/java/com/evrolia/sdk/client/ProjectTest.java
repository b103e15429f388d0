/*
 * Runs project handling against one real server started for the whole class, each test opening its
 * own session. Projects are built from files in fresh temporary folders. The tests check three
 * things: described and updated projects; validation that refuses bad folders, files and include
 * paths before sending; and schema-breaking descriptions being dropped while their folder is still
 * sent. The last test exercises URI resolution directly, without a server.
 */
package com.evrolia.sdk.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.evrolia.hdt.project.marshalling.Marshalling;
import com.evrolia.hdt.project.schema.PreprocessorSetting;
import com.evrolia.hdt.project.schema.Project;
import com.evrolia.hdt.project.schema.VerilogFile;
import com.evrolia.hdt.project.schema.VerilogProjectInfo;
import com.evrolia.hdt.project.schema.VerilogSequence;
import com.evrolia.hdt.project.schema.VhdlFile;
import com.evrolia.hdt.project.schema.VhdlProjectInfo;
import com.evrolia.hdt.project.schema.VhdlSequence;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test in the class, server start included, must finish within 120 seconds.
 */
@Timeout(120)
class ProjectTest {
	@TempDir
	Path temp;
	/**
	 * Shared by all tests and closed once after them, so sessions from different tests run on the
	 * same server process.
	 */
	private static LanguageServiceProviderProvider providers;

	@BeforeAll
	static void startServer() throws Exception {
		providers = Servers.start((exitValue, delay) -> {}, Optional.empty());
	}

	@AfterAll
	static void closeServer() {
		providers.close();
	}

	private static ProjectAwareLanguageServerProxy session() throws Exception {
		return providers.getLanguageServiceProvider(Servers.client()).get(30, SECONDS).getLanguageServer();
	}

	/**
	 * Files are created empty; createDirectory fails if the name already exists, so each name is
	 * used once per test.
	 */
	private File folder(String name, String... files) throws IOException {
		File folder = Files.createDirectory(temp.resolve(name)).toFile();
		for (String file : files) {
			Files.writeString(folder.toPath().resolve(file), "");
		}
		return folder;
	}

	private static Project verilogProject(String includePath, String... uris) {
		VerilogSequence sequence = new VerilogSequence();
		sequence.setPreprocessorSettings(new PreprocessorSetting());
		sequence.getPreprocessorSettings().getIncludePaths().add(includePath);
		for (String uri : uris) {
			VerilogFile file = new VerilogFile();
			file.setUri(uri);
			sequence.getVerilogFiles().add(file);
		}
		Project project = new Project();
		project.setVerilogProjectInfo(new VerilogProjectInfo());
		project.getVerilogProjectInfo().getVerilogSequences().add(sequence);
		return project;
	}

	private static Project vhdlProject(String uri) {
		VhdlFile file = new VhdlFile();
		file.setUri(uri);
		VhdlSequence sequence = new VhdlSequence();
		sequence.getVhdlFiles().add(file);
		Project project = new Project();
		project.setVhdlProjectInfo(new VhdlProjectInfo());
		project.getVhdlProjectInfo().getVhdlSequences().add(sequence);
		return project;
	}

	@Test
	void projectsAreDescribedAndUpdated() throws Exception {
		File cpu = folder("cpu", "alu.v", "regs.v");
		File bus = folder("bus", "bus.vhd");
		Project cpuProject = verilogProject(".", "alu.v");
		// A sequence without preprocessor settings is skipped by the checks.
		cpuProject.getVerilogProjectInfo().getVerilogSequences().add(new VerilogSequence());
		ProjectAwareLanguageServerProxy server = session();
		// Both projects go in one initialize call, each keyed to its own folder.
		server.initialize(ImmutableMap.of(cpuProject, cpu, vhdlProject("bus.vhd"), bus), false).get(30, SECONDS);

		assertTrue(server.getProjectDescription("cpu").get(30, SECONDS).contains("\"uri\":\"alu.v\""));
		assertTrue(server.getProjectDescription("bus").get(30, SECONDS).contains("\"uri\":\"bus.vhd\""));
		// Two files: cpu lists only alu.v, since regs.v exists on disk but is not in the project,
		// and bus lists bus.vhd; the added empty sequence contributes none.
		assertEquals("Built 2 projects with 2 files", server.waitForBuild().get(30, SECONDS));

		// The update replaces cpu's project, and the new description now names regs.v too.
		server.updateProject(verilogProject(".", "alu.v", "regs.v"), cpu);
		assertTrue(server.getProjectDescription("cpu").get(30, SECONDS).contains("\"uri\":\"regs.v\""));
	}

	@Test
	void badFoldersFilesAndIncludePathsAreRefusedBeforeAnythingIsSent() throws Exception {
		File cpu = folder("cpu", "alu.v");
		ProjectAwareLanguageServerProxy server = session();
		// A folder that does not exist is rejected at once, before any future is returned.
		assertThrows(IllegalArgumentException.class,
			() -> server.initialize(new File(cpu, "missing"), verilogProject(".", "alu.v"), false));
		// One IOException names every missing path, not just the first. Here that is the include
		// path "include" and the files gone.v and lost.v, while alu.v exists.
		IOException refused = assertThrows(IOException.class,
			() -> server.initialize(cpu, verilogProject("include", "alu.v", "gone.v", "lost.v"), false));
		for (String missing : new String[] { "include", "gone.v", "lost.v" }) {
			assertTrue(refused.getMessage().contains(new File(cpu, missing).getPath()), missing);
		}
		// Both refusals happened before sending, so the server never learned of cpu.
		assertEquals("Error: unknown project cpu", server.getProjectDescription("cpu").get(30, SECONDS));
	}

	@Test
	void projectBreakingTheSchemaIsLeftOutButItsFolderIsSent() throws Exception {
		File cpu = folder("cpu");
		ProjectAwareLanguageServerProxy server = session();
		// An empty file URI fails the schema, so the project is left out while its folder is still
		// sent.
		server.initialize(cpu, verilogProject(".", ""), false).get(30, SECONDS);
		assertEquals("Error: project cpu has no description", server.getProjectDescription("cpu").get(30, SECONDS));
	}

	@Test
	void relativeUrisResolveAgainstTheFolderAndFileUrisAreTheirOwnPath() {
		File folder = temp.toFile();
		assertEquals(temp.resolve("rtl/top.v"), Marshalling.uriToPath(folder, URI.create("rtl/top.v")));
		// A file URI is absolute and bypasses the folder entirely.
		assertEquals(Path.of("/elsewhere/top.v"), Marshalling.uriToPath(folder, URI.create("file:///elsewhere/top.v")));
	}
}
