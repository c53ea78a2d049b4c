package zenvizo.server.management;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts file names matching a pattern with a single '?' standing for
 * whatever lies between the prefix and the optional suffix.
 */
class Filter
  implements FilenameFilter
{
  String start;
  String end;

  Filter( String file )
  {
    // For example, log?.txt gives start log and end .txt, while log? leaves end null, so any name
    // starting with log matches.
    int question = file.indexOf( "?" );
    start = file.substring( 0, question );
    if ( question != file.length () - 1 ) {
      end = file.substring( question + 1 );
    }
  }

  public boolean accept( File dir, String name )
  {
    if ( !name.startsWith( start ) ) {
      return false;
    }
    if ( end != null ) {
      return name.endsWith( end );
    }
    return true;
  }

}
