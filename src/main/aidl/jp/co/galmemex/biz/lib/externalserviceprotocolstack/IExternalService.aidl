package jp.co.galmemex.biz.lib.externalserviceprotocolstack;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.IExternalServiceClientCallback;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloRequest;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.HelloResult;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.InvokeResult;

/**
 * クライアントから呼び出されるサービス側のインタフェース.
 */
interface IExternalService {
    void hello(IExternalServiceClientCallback clientCallback, in HelloRequest request, out HelloResult result);

    InvokeResult invoke(String functionName, String rawParams);
}
