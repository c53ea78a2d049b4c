package zenvizo.process;

import java.io.Serializable;

/**
 * Engine of one process instance. It is stored serialized in the BPM repository
 * (ZENVIZO_BPM_CONTEXT) and holds the context of the instance.
 */
public class ProcessEngine implements Serializable
{
    // Context of the instance
    //
    ProcessContext processContext;

    public ProcessEngine(ProcessContext pc)
    {
        processContext = pc;
    }

    public ProcessContext getProcessContext()
    {
        return processContext;
    }
}
