import java.io.File;
import java.io.FileFilter;

/**
 * Accepts jar files and folders. The platform folders X64 and X86 are accepted only when
 * includeX is set, because ClassPathLoader adds the one that fits the platform on its own.
 */
final class JarFileFilter implements FileFilter {
	private final boolean includeX;

	JarFileFilter(boolean includeX) {
		this.includeX = includeX;
	}

	public boolean accept(File file) {
		String name = file.getName();
		if (file.isDirectory()) {
			return this.includeX || !("X64".equalsIgnoreCase(name) || "X86".equalsIgnoreCase(name));
		}
		return name.toLowerCase().endsWith(".jar");
	}
}
