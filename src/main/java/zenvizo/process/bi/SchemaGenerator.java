package zenvizo.process.bi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

/**
 * Generates the database schema of the business intelligence classes of an application from their
 * Hibernate mapping files (*.hbm.xml).
 */
public class SchemaGenerator
{
    // Driver class name parts and their Hibernate dialects, same index
    //
    static final String[] drivers = { "hsqldb", "h2", "mysql", "oracle", "postgresql", "sqlserver", "jtds", "sybase", "db2", "derby" };
    static final String[] dialects =
    { "org.hibernate.dialect.HSQLDialect", "org.hibernate.dialect.H2Dialect", "org.hibernate.dialect.MySQLDialect",
      "org.hibernate.dialect.Oracle10gDialect", "org.hibernate.dialect.PostgreSQLDialect", "org.hibernate.dialect.SQLServerDialect",
      "org.hibernate.dialect.SQLServerDialect", "org.hibernate.dialect.SybaseDialect", "org.hibernate.dialect.DB2Dialect",
      "org.hibernate.dialect.DerbyDialect" };

    ClassLoader classLoader;
    String[] exclude;

    public SchemaGenerator()
    {
    }

    // Hibernate dialect of a JDBC driver class, null when the driver is not known
    //
    public static String getDialect(String jdbcDriverClass)
    {
        if (jdbcDriverClass == null)
            return null;
        String drv = jdbcDriverClass.toLowerCase();
        for (int i = 0; i < drivers.length; i++)
        {
            if (drv.indexOf(drivers[i]) != -1)
                return dialects[i];
        }
        return null;
    }

    // Class loader of the mapped classes
    //
    public void setClassLoader(ClassLoader cl)
    {
        classLoader = cl;
    }

    // Classes left out of the schema (full or simple names)
    //
    public void setExclude(String[] val)
    {
        exclude = val;
    }

    // Generate the schema of the mappings found in srcDir into outDir/name.sql, with the drop
    // statements first when drop is set. Returns the script, or null when there is no mapping.
    //
    public String generate(String name, String srcDir, String outDir, String jdbcDriver, boolean drop) throws Exception
    {
        List files = new ArrayList();
        mappings(new File(srcDir), files);
        if (files.size() == 0)
            return null;

        String dialectName = getDialect(jdbcDriver);
        if (dialectName == null)
            throw new IllegalArgumentException("no Hibernate dialect for " + jdbcDriver);

        Thread thread = Thread.currentThread();
        ClassLoader initial = thread.getContextClassLoader();
        if (classLoader != null)
            thread.setContextClassLoader(classLoader);
        try
        {
            Configuration cfg = new Configuration();
            cfg.setProperty("hibernate.dialect", dialectName);
            for (int i = 0; i < files.size(); i++)
                cfg.addFile((File) files.get(i));
            Dialect dialect = (Dialect) Class.forName(dialectName).newInstance();

            StringBuilder sb = new StringBuilder();
            if (drop)
                append(sb, cfg.generateDropSchemaScript(dialect));
            append(sb, cfg.generateSchemaCreationScript(dialect));

            File out = new File(outDir);
            out.mkdirs();
            Writer w = new OutputStreamWriter(new FileOutputStream(new File(out, name + ".sql")), "UTF-8");
            try
            {
                w.write(sb.toString());
            }
            finally
            {
                w.close();
            }
            return sb.toString();
        }
        finally
        {
            thread.setContextClassLoader(initial);
        }
    }

    static void append(StringBuilder sb, String[] sql)
    {
        for (int i = 0; i < sql.length; i++)
            sb.append(sql[i]).append(";\n");
    }

    // The mapping files of a folder and its sub-folders, excluded classes left out
    //
    void mappings(File dir, List files) throws IOException
    {
        File[] list = dir.listFiles();
        for (int i = 0; list != null && i < list.length; i++)
        {
            if (list[i].isDirectory())
                mappings(list[i], files);
            else if (list[i].getName().endsWith(".hbm.xml") && !isExcluded(list[i].getName()))
                files.add(list[i]);
        }
    }

    boolean isExcluded(String fileName)
    {
        String cls = fileName.substring(0, fileName.length() - ".hbm.xml".length());
        for (int i = 0; exclude != null && i < exclude.length; i++)
        {
            String ex = exclude[i];
            if (ex == null)
                continue;
            String simple = ex.substring(ex.lastIndexOf('.') + 1);
            if (cls.equals(ex) || cls.equals(simple))
                return true;
        }
        return false;
    }
}
