// Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class
// path, so this unpacks the support library's AARs and makes R and the resources package with aapt.
// Arguments: project dir, build dir, framework-res.apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidResources {
	public static void main(String[] args) throws Exception {
		// Arguments are the project folder, the build folder and the framework-res.apk path;
		// args[2] is passed to aapt as -I.
		Path base = Paths.get(args[0]), target = Paths.get(args[1]);
		List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
		for (Path aar : list(target.resolve("aars"))) {
			// Each AAR unpacks into its own folder, named after the archive's file name without
			// ".aar".
			Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
			unzip(aar, dir);
			unpackJars(dir, target.resolve("classes"));
			Path res = dir.resolve("res"), rTxt = dir.resolve("R.txt");
			// Only AARs with a non-empty res folder are added to aapt as extra -S folders.
			if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res.toString());
			// Only an AAR with a non-empty R.txt adds its manifest package to --extra-packages, so
			// aapt writes an R class for that package too.
			if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
				Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
				if (m.find()) packages.add(m.group(1));
			}
		}
		// Test AARs give classes to test-classes only. Their resources are not passed to aapt.
		for (Path aar : list(target.resolve("test-aars"))) {
			Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
			unzip(aar, dir);
			unpackJars(dir, target.resolve("test-classes"));
		}
		Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
		// --auto-add-overlay lets resources that exist only in the library -S folders be added,
		// rather than only overriding resources in src/main/res.
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
				"-I", args[2], "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
				"-S", base.resolve("src/main/res").toString()));
		for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
		Path assets = base.resolve("src/main/assets");
		if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
		// -m makes package folders under the generated-sources folder. The -0 options store mp3,
		// ogg and wav files uncompressed in resources.ap_.
		cmd.addAll(List.of("-m", "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
				"--extra-packages", String.join(":", packages), "-0", "mp3", "-0", "ogg", "-0", "wav"));
		int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
		// A non-zero exit from aapt fails the build step instead of leaving sources half made.
		if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
	}

	static List<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return List.of();
		// Sorting keeps the order of AARs, and so of the -S folders and unpacked jars, the same
		// from run to run.
		try (var s = Files.list(dir)) { return s.sorted().toList(); }
	}

	static void unpackJars(Path aarDir, Path into) throws IOException {
		Path classes = aarDir.resolve("classes.jar");
		if (Files.exists(classes)) unzip(classes, into);
		for (Path jar : list(aarDir.resolve("libs"))) unzip(jar, into);
	}

	static void unzip(Path zip, Path into) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				Path out = into.resolve(e.getName()).normalize();
				// Entries whose path would leave the target folder are skipped, as are META-INF
				// entries, so jar manifests and signatures never reach the class folders.
				if (!out.startsWith(into) || e.getName().startsWith("META-INF/")) continue;
				if (e.isDirectory()) { Files.createDirectories(out); continue; }
				Files.createDirectories(out.getParent());
				// Later archives overwrite files of the same name, so when two jars carry the same
				// class, the one unpacked last wins.
				Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
