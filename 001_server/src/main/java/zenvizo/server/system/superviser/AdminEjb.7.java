package zenvizo.server.system.superviser;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import javax.ejb.SessionBean;
import zenvizo.server.DelegateSrv;
import zenvizo.server.Manager;
import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.JdbcResource;
import zenvizo.server.deploy.runtime.JdbcSource;
import zenvizo.server.log.LogEvent;
import zenvizo.tools.LogSearch;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringParser;
import zenvizo.util.StringUtility;

@ClassVersion(
        date = { "15/12/2008",
                 "27/01/2009",
                 "27/02/2009" },
        reason = { "Correction : the delete button didn't work if process wasn't 'output only'",
                   "Adding : parentheses in select request",
                   "Adding : test content before javatoXml in processMsg method" })
public class AdminEjb
        implements SessionBean
{
    /**
     *  if true many messages in the console (default is false)
     */
    boolean                debug                = false;

    /** jndi name of the process whose messages are searched for data */
    String                 processJndiName;

    /** list process activities from the BPM process table */
    private String[] listProcessActivity( String name, long startTime, long endTime, int status,
            String version, int count, int start, String data, String archive,
            boolean hasAlert, boolean checkAlert, int context )
        throws RemoteException
    {
        long t = System.currentTimeMillis();
        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        if( data!=null&&data.length()==0 ) {
			data = null;
		}
        try {
            if( archive != null && archive.length() != 0 ) {
                conn = getArchiveConnection( archive );
            } else {
                conn = Manager.getInstance().getBpmConnection();
            }

            Statement stmt = conn.createStatement();
            StringBuilder req = new StringBuilder(
                    "select SESSID,START_T,END_T," +
                            "TIMEOUT,STATE,STATE_ID,SEQUENCE," +
                            "PROC_VERS,LAST_MSG,HAS_CONTEXT" +
                            " from ZENVIZO_BPM_PROCESS" );            
            req.append(" where (PROC_NAME like '").append( String.valueOf( name ).replace( "'", "''" ) ).append( "'" );
            req.append("").append("PROC_NAME like '").append( String.valueOf( name ).replace( "'", "''" ) ).append( "" ).append( " escape '!')" );
            
            if( startTime > 0 ) {
				req.append( " and START_T > " ).append( startTime );
			}
            if( endTime > 0 ) {
				req.append( " and END_T < " ).append( endTime );
			}
            if( status != 0 ) {
				req.append( " and STATE_ID=" ).append( status );
			}
            if ( context != 0 ) {
                req.append( " and HAS_CONTEXT=").append( (context == 1) ? "'1'" : "'0'" );
            }
            if( version != null ) {
                try {
                    int ver = Integer.parseInt( version );
                    req.append( " and PROC_VERS=" ).append( ver );
                } catch( Exception ignore ) {
                }
            }
            req.append( " order by START_T desc" );
            if( debug ) {
				System.err.println( "--> SQL ["+req.toString()+"]" );
			}

            ResultSet rs = stmt.executeQuery( fixSql(conn,req.toString() ));
            PreparedStatement ps = null;
            if( hasAlert ) {
                ps = conn.prepareStatement(
                        "select count(*) from ZENVIZO_BPM_ALERT" +
                                " where SESSID=? and PROC_VERS>0" );
            }

            int idx = 0;
            int rec = 0;
            String msgName = null;
            String xpath = null;
            ClassLoader cl = null;
            if( data != null ) {
                StringParser sp = new StringParser( data, "#" );
                processJndiName = sp.nextToken();
                msgName = sp.nextToken();
                xpath = sp.nextToken();
                try {
                    cl = Manager.getInstance().getRtServerObject(processJndiName)
                            .getRtJar().getJar().getClassLoader();
                } catch( NoSuchObjectException nsoe ) {
                    if( cl == null ) {
                        cl = DelegateSrv.getComponentClassLoader( processJndiName );
                    }
                }
            }
            while( rs.next() ) {
                if( start == idx || rec > 0 ) {
                    String sessId = rs.getString( 1 );
                    if( data != null ) {
                        if( !processHasData( sessId,
                                msgName, xpath, conn, cl ) ) {
							continue;
						}
                    }
                    long t0 = rs.getLong( 2 );
                    long t1 = rs.getLong( 3 );
                    long to = rs.getLong( 4 );
                    String s = rs.getString( 5 );
                    StringParser sp = new StringParser( s );
                    String state = sp.nextToken();
                    String detail = s.substring( state.length() ).trim();
                    if( detail.startsWith( ": " ) ) {
						detail = detail.substring( 2 );
					}
                    int stateId = rs.getInt( 6 );
                    int seq = rs.getInt( 7 );
                    int ver = rs.getInt( 8 );
                    String lastMsg = rs.getString( 9 );
                    if( lastMsg == null ) {
						lastMsg = "-";
					}
                    String hasContext = rs.getString( 10 );
                    if ( "0".equals( hasContext )) {
                        lastMsg = "-";
                    } else {
                        if ( "1".equals( hasContext ) ) {
                            lastMsg = "";
                        } else {
                            if ( "2".equals( hasContext ) ) {
                                lastMsg = "*";
                            }
                        }
                    }
                    int nbLog = -1;
                    if( hasAlert ) {
                        ps.setString( 1, sessId );
                        ResultSet rs2 = ps.executeQuery();
                        if( rs2.next() ) {
							nbLog = rs2.getInt( 1 );
						}
                        rs2.close();
                    }
                    if( checkAlert && nbLog < 1 ) {
						continue;
					}

                    if( sb.length() > 0 ) {
						sb.append( (char) 1 );
					}
                    sb.append( t0 );
                    sb.append( (char) 12 ).append( t1 );
                    sb.append( (char) 12 ).append( stateId );
                    sb.append( (char) 12 ).append( sessId );
                    sb.append( (char) 12 ).append( to );
                    sb.append( (char) 12 ).append( seq );
                    sb.append( (char) 12 ).append( state );
                    sb.append( (char) 12 ).append( ver );
                    sb.append( (char) 12 ).append( detail );
                    sb.append( (char) 12 ).append( lastMsg );
                    sb.append( (char) 12 ).append( nbLog );
                    sb.append( (char) 12 );
                    rec++;
                }
                if( rec == count ) {
					break;
				}
                idx++;
            }
            rs.close();
            if( ps != null ) {
				ps.close();
			}
            stmt.close();
        } catch( SQLException e ) {
            throw new RemoteException( "unable to list process activity", e );
        } catch( Throwable tr ) {
            tr.printStackTrace();
            throw new RemoteException( "unable to list process activity", tr );
        } finally {
            try {
                conn.close();
            } catch( Exception e ) {
                // null pointer exception may arise if conn is null :)
            }
        }
        if( debug ) {
			System.err.println( "\tList activity in " +
                    (System.currentTimeMillis() - t) + "" );
		}
        return StringUtility.ToArray( sb.toString() );
    }


    private String refreshProcessActivity( String sessid, boolean checklog ) {
        Connection conn = null;
        StringBuilder sb = new StringBuilder( "" );
        try {
            conn = Manager.getInstance().getBpmConnection();
            PreparedStatement ps = null;
            if( checklog )
				ps = conn.prepareStatement(
                        "select count(*) from ZENVIZO_BPM_ALERT where SESSID=? and PROC_VERS > 0" );
			PreparedStatement ps1 = conn.prepareStatement(
                    "select STATE_ID from ZENVIZO_BPM_PROCESS where SESSID=?" );
            StringParser sp = new StringParser( sessid, "" );
            int i = 0;
            while( sp.hasMoreTokens() ) {
                if( i > 0 ) {
					sb.append( (char) 1 );
				}
                String sid = sp.nextToken();
                ps1.setString( 1, sid );
                ResultSet rs = ps1.executeQuery();
                if( rs.next() ) {
                    sb.append( rs.getInt( 1 ) );
                    int nbLog = -1;
                    if( ps != null ) {
                        ps.setString( 1, sid );
                        ResultSet rs2 = ps.executeQuery();
                        if( rs2.next() ) {
							nbLog = rs2.getInt( 1 );
						}
                        rs2.close();
                    }
                    sb.append( (char) 12 ).append( nbLog );
                }
                rs.close();
                i++;
            }
            ps1.close();
            if( ps != null ) {
				ps.close();
			}
        } catch( Throwable tr ) {
            tr.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch( Exception ignore ) {
            }
        }
        return sb.toString();
    }

    /** list activities from logs */
    private String[] listNoProcessActivity( String name, long startTime, long endTime,
                                            String method, int status, int count, int start, String data )
            throws RemoteException {

        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        try {
            if( Manager.getInstance().getLogger().getJdbcLog() == null ) {
				return null;
			}
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            StringBuilder req = new StringBuilder( "select TIME,SEQUENCE,ERROR,ERRORMSG from " );
            req.append( Manager.getInstance().getLogger().getJdbcLog().getLogTable() ).append( " where EVENT_NAME='end' and METH_ID = ?" );
            PreparedStatement ps = conn.prepareStatement( fixSql(conn,req.toString() ));
            Statement stmt = conn.createStatement();

            req = new StringBuilder( "select TIME,SEQUENCE,SESS_ID,METHOD,METH_ID from " );
            req.append( Manager.getInstance().getLogger().getJdbcLog().getLogTable() );
            req.append( " where NAME='" ).append( String.valueOf( name ).replace( "'", "''" ) ).append( "'" );
            req.append( " and EVENT_NAME='call'" );
            req.append( " and METHOD <> 'ejbCreate()'" );
            req.append( " and METHOD <> 'ejbRemove()'" );
            if( startTime > 0 ) {
				req.append( " and TIME > " ).append( startTime );
			}
            if( endTime > 0 ) {
				req.append( " and TIME < " ).append( endTime );
			}
            if( method != null && method.length() > 0 ) {
				req.append( " and METHOD like '" ).
                        append( method.replace( "'", "''" ) ).append( "%'" );
			}
            req.append( " order by TIME desc" );

            ResultSet rs = stmt.executeQuery( fixSql(conn,req.toString() ));

            int idx = 0;
            int rec = 0;
            while( rs.next() ) {
                if( start == idx || rec > 0 ) {
                    long time = rs.getLong( 1 );
                    long seq = rs.getLong( 2 );
                    String sessId = rs.getString( 3 );
                    String meth = rs.getString( 4 );
                    String methId = rs.getString( 5 );

                    ps.setString( 1, methId );
                    ResultSet rs2 = ps.executeQuery();
                    if( rs2.next() ) {
                        String err = rs2.getString( 3 );
                        if( status == 0 || (status == 1 && "0".equals( err )) ||
                                (status == 2 && "1".equals( err )) ) {
                            if( sb.length() > 0 ) {
								sb.append( (char) 1 );
							}
                            sb.append( time );
                            sb.append( (char) 12 ).append( seq );
                            sb.append( (char) 12 ).append( sessId );
                            sb.append( (char) 12 ).append( meth );
                            sb.append( (char) 12 ).append( rs2.getLong( 1 ) );
                            sb.append( (char) 12 ).append( rs2.getLong( 2 ) );
                            sb.append( (char) 12 ).append( err );
                            sb.append( (char) 12 ).append( rs2.getString( 4 ) );
                        }
                    } else {
                        if( status == 0 ) {
                            if( sb.length() > 0 ) {
								sb.append( "\n" );
							}
                            sb.append( time );
                            sb.append( (char) 12 ).append( seq );
                            sb.append( (char) 12 ).append( sessId );
                            sb.append( (char) 12 ).append( meth );
                            sb.append( "" );
                        }
                    }
                    rs2.close();
                    rec++;
                }
                if( rec == count ) {
					break;
				}
                idx++;
            }
            rs.close();
            ps.close();
            stmt.close();
        } catch( SQLException e ) {
            log( e );
            throw new RemoteException(
                    "unable to list '" + name + "' process activity", e );
        } catch( Exception e ) {
            e.printStackTrace();
            throw new RemoteException(
                    "unable to list '" + name + "' process activity", e );
        } finally {
            try {
                conn.close();
            } catch( Exception e ) {
            }
        }

        return StringUtility.ToArray( sb.toString() );
    }


    /** returns activity details */
    public String[] getActivity( long t0, long s0, long t1, long s1 ) {
        if( debug ) {
			System.err.println( "--> AdminEjb.getActivity(" + t0 + "," + s0 + "," + t1 + "," + s1 + ")" );
		}
        Connection conn = null;
        StringBuilder sb = new StringBuilder();
        try {
            if( Manager.getInstance().getLogger().getJdbcLog() == null ) {
				return null;
			}
            conn = Manager.getInstance().getLogger().getJdbcLog().getConnection();
            // init LogSearch
            LogSearch logSearch = new LogSearch();
            logSearch.setConnection( conn );
            logSearch.setTable( Manager.getInstance().getLogger().getJdbcLog().getLogTable() );
            // list activity
            String sql = "select * from " + logSearch.getTable() +
                    " where TIME='" + t0 +
                    "' and SEQUENCE='" + s0 + "'";
            ResultSet rs = logSearch.executeQuery( fixSql(conn,sql) );
            if( !rs.next() ) {
                rs.close();
                return null;
            }
            String jndiName = rs.getString( 7 );
            String sessionId = rs.getString( 10 );
            String meth = rs.getString( 8 );
            int pos;
            if( ( pos = meth.indexOf( "(" ) ) > 0 ) {
				meth = meth.substring( 0, pos );
			}
            String error = null;
            // no end event given: take the last event of the session after the call
            if ( t1 == 0 && s1 == 0 ) {
                sql = "select TIME,SEQUENCE from " + logSearch.getTable() +
                    " where TIME > " + t0 +
                    " and SESS_ID=?" +
                    " order by TIME";
                PreparedStatement ps2 = conn.prepareStatement( fixSql(conn,sql) );
                ps2.setString( 1, sessionId );
                ResultSet rs2 = ps2.executeQuery();
                while( rs2.next() ) {
                    t1 = rs2.getLong( 1 );
                    s1 = rs2.getLong( 2 );
                }
                rs2.close();
                ps2.close();
            }
            rs.close();
            /* data returned(calld args,resource,callsession) */
            sb.append( jndiName );
            sb.append( (char) 12 ).append( meth );
            sb.append( (char) 12 ).append( t0 );
            sb.append( (char) 12 ).append( t1 );
            sb.append( (char) 12 ).append( sessionId ); // callsession
            /* call event */
            sql = "select MSG_TITLE,MSG_VALUE from " + logSearch.getTable() +
                    "_EVENT where TIME='" + t0 +
                    "' and SEQUENCE='" + s0 + "";
            rs = logSearch.executeQuery( fixSql(conn,sql) );
            while( rs.next() ) {
                sb.append( (char) 12 ).append( rs.getString( 1 ) ).
                        append( (char) 2 ).append( rs.getString( 2 ) );
            }
            sb.append( (char) 1 );
            rs.close();
            /* end of call event */
            /* end event */
            sql = "select MSG_TITLE,MSG_VALUE from " + logSearch.getTable() +
                    "_EVENT where TIME='" + t1 +
                    "' and SEQUENCE='" + s1 + "";
            rs = logSearch.executeQuery( fixSql(conn,sql) );
            ArrayList err = new ArrayList ();
            while( rs.next() ) {
                String title = rs.getString( 1 );
                String value = rs.getString( 2 );
                if( value != null )
                {
                    value = value.trim();
                }
                if( "type".equals( title ) ||
                    "user".equals( title ) ||
                    "processing".equals( title ) ||
                    "methodId".equals( title ) ||
                    "remote-address".equals( title ) ) {
					continue;
				}
                if( "error".equals( title ) ) {
                    // purify stack trace
                    if( !value.startsWith( "at zenvizo" ) &&
                            !value.startsWith( "at java" ) &&
                            !value.startsWith( "" ) ) {
                        if( err.size() <= 3 ) {
                            err.add(value);
                        }
                    }
                    continue;
                } else if( "linked-error".equals( title ) ) {
                    continue;
                }
                sb.append( (char) 12 ).append( title );
                sb.append( (char) 2 ).append( value );
            }
            rs.close();
            if( err.size() != 0 ) {
                sb.append( (char) 12 ).append( "error" );
                sb.append( (char) 2 );
                for( int i = 0; i < err.size(); i++ ) {
                    sb.append( err.get( i ) ).append( '\n' );
                }
            }
            sb.append( (char) 1 );
            /* beans events */
            ArrayList list = logSearch.getResources( sessionId,t0,s0,t1,s1,false );
            for( int i = 0; i < list.size(); i++ ) {
                LogEvent[] lv = (LogEvent[]) list.get( i );
                for( int j = 0; j < lv.length; j++ ) {
                    if( lv[j] != null ) {
                        // error
                        if( lv[j].get( "error" ) != null &&
                            lv[j].get( "error" ) instanceof String[] )
                        {
                            String[] tab = (String[]) lv[j].get( "error" );
                            StringBuilder er = new StringBuilder();
                            for( int ii = 0; ii < tab.length; ii++ ) {
                                er.append(tab[ii]).append('\n');
                            }
                            error = er.toString().trim();
                            if( "0".equals( error ) ) {
                                lv[j].remove( "error" );
                            } else {
                                if( error.startsWith("1") ){
                                    error = error.substring(1).trim();
                                }
                                lv[j].put( "error", error );
                            }
                        }
                        String type = (String) lv[j].get( "_type_" );
                        if( type != null && "".equals( type ) ) {
                            String name = lv[j].getName();
                            JdbcResource jdbcResource =
                                ((JdbcSource) Manager.getInstance().
                                getDeployedResources().getJdbcDataSource( name )).getResource();
                            lv[j].put( "driver", jdbcResource.getDriverName() );
                            ConfigProperty[] cp =
                                ((JdbcSource) Manager.getInstance().
                                  getDeployedResources().getJdbcDataSource( name )).
                                  getConfigProperty();
                            StringBuilder url = new StringBuilder();
                            Object o;
                            if( ( o = ConfigProperty.getValue( "url", cp ) ) != null ) {
                                url.append( o );
                            } else {
                                if( ( o = ConfigProperty.getValue( "user", cp ) ) != null ) {
                                    url.append( o ).append( "@" );
                                }
                                if( ( o = ConfigProperty.getValue( "serverName", cp ) ) != null ) {
                                    url.append( o );
                                }
                                if( ( o = ConfigProperty.getValue( "portNumber", cp ) ) != null ) {
                                    url.append( ":" ).append( o );
                                }
                                if( ( o = ConfigProperty.getValue( "databaseName", cp ) ) != null ) {
                                    url.append( "/" ).append( o );
                                }
                            }
                            lv[j].put( "url", url.toString() );
                        }
                        sb.append( lv[j].toString() );
                        if( j < lv.length - 1 ) {
							sb.append( (char) 3 );
						}
                    }
                }
                if( i < list.size() - 1 ) {
					sb.append( (char) 4 );
				}
            }

        } catch( SQLException e ) {
            log( e );
        } catch( Exception e ) {
            log( e );
            e.printStackTrace();
        } finally {
            try {
                conn.close();
            } catch( Exception ignore ) {
            }
        }
        // convert as a String[]
        return StringUtility.ToArray( sb.toString() );
    }

}
