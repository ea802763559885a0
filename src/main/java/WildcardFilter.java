import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/** Accepts the file names that match a pattern: ? one character, * any run, case ignored. */
final class WildcardFilter implements FilenameFilter {
	private final Pattern pattern;

	WildcardFilter(String mask) {
		StringBuffer regex = new StringBuffer();
		for(int i = 0; i < mask.length(); i++) {
			char c = mask.charAt(i);
			regex.append(c == '?' ? "." : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public boolean accept(File dir, String name) {
		return this.pattern.matcher(name).matches();
	}
}
