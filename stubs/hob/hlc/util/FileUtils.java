// Stand-in for the maker's hob.hlc.util.FileUtils (library not available): copies a folder tree.
package hob.hlc.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class FileUtils
{
    // Copies the tree below str_from to str_to and returns the bytes copied; throws when str_from is missing.
    public static long m_copy_directory(String str_from, String str_to, boolean bo_arg, Object o_arg1, Object o_arg2) throws Exception
    {
        Path dsl_from = Paths.get(str_from);
        if (!new File(str_from).isDirectory())
            throw new Exception("Directory not found: " + str_from);
        long lo_copied = 0;
        try (Stream<Path> dsl_paths = Files.walk(dsl_from))
        {
            for (Path dsl_path : (Iterable<Path>) dsl_paths::iterator)
            {
                Path dsl_target = Paths.get(str_to).resolve(dsl_from.relativize(dsl_path).toString());
                if (Files.isDirectory(dsl_path))
                    Files.createDirectories(dsl_target);
                else
                {
                    Files.copy(dsl_path, dsl_target, StandardCopyOption.REPLACE_EXISTING);
                    lo_copied += Files.size(dsl_target);
                }
            }
        }
        return lo_copied;
    }
}
