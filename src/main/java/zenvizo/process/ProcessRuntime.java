package zenvizo.process;

import java.io.Serializable;

/**
 * Run-time services of a business process, bound for its components as
 * java:comp/env/services/processRuntime.
 */
public class ProcessRuntime implements Serializable
{
}
