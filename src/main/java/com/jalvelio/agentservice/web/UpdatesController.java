/*
 * Handles GET /updates?filename=... by asking the injected Service to start installing the named
 * update. It replies with the text OK when startUpdateInstall returns true and ERROR otherwise; an
 * IOException from that call propagates to Spring.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.core.Service;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/updates")
public class UpdatesController
{
    @Autowired
    private Service service;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public String update(@RequestParam("filename") String filename) throws IOException {

        return service.startUpdateInstall(filename) ? "OK" : "ERROR";
    }

}
