/*
 * Handles one DNS-SD browse result by chaining three asynchronous steps: it browses the found
 * service type, resolves each instance, then queries A and AAAA records for the resolved host
 * name. Every handle the library returns is added to dnssdTask.dnssdServices, so the owning task
 * can stop all of them after its scan. Answers fill dnssdTask's maps of service types, names and
 * addresses. When scanTask already holds a MachineInfo for an answered address, that entry is
 * refreshed and a redraw of scanTask's output is requested. Lost services are ignored, so nothing
 * is ever removed from these maps.
 */
package com.dorbera.android.ping.tasks;

import android.util.Log;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;
import com.dorbera.android.ping.MachineInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;

/**
 * Results are written to dnssdTask's maps, while scanTask supplies the machines to update and
 * receives the redraw requests.
 */
class ServiceTypeBrowseListener implements BrowseListener {
    public final SubnetTask dnssdTask;
    public final SubnetTask scanTask;

    public ServiceTypeBrowseListener(SubnetTask dnssdTask, SubnetTask scanTask) {
        this.dnssdTask = dnssdTask;
        this.scanTask = scanTask;
    }

    @Override
    public void operationFailed(DNSSDService service, int errorCode) {
        Log.e("Ping & Net", "operationFailed: "+errorCode);
    }

    @Override
    public void serviceFound(DNSSDService browser, final int flags, final int ifIndex, final String serviceName, final String regType, final String domain) {
        // drop the ".local." suffix
        String browseName = serviceName + "." + regType;
        // indexOf finds the first ".local.", so it and everything after it are cut; serviceName
        // "_http" with regType "_tcp.local." gives "_http._tcp.local.", which becomes
        // "_http._tcp".
        if (browseName.endsWith(".local.")) {
            browseName = browseName.substring(0, browseName.indexOf(".local."));
        }

        try {
            // The browse handle is kept in dnssdServices because work() stops only the handles
            // collected in that set once the scan is over.
            dnssdTask.dnssdServices.add(dnssdTask.dnssd.browse(browseName, new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService browser, final int flags, final int ifIndex, final String serviceName, final String regType, final String domain) {
                    try {
                        // Each instance found under that type is resolved with the flags,
                        // interface and domain reported for it, and the resolve handle is
                        // collected as well.
                        dnssdTask.dnssdServices.add(dnssdTask.dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                            @Override
                            public void serviceResolved(DNSSDService resolver, int flags, final int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                                try {
                                    QueryListener listener = new QueryListener() {
                                        @Override
                                        public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                                            InetAddress addr = null;
                                            try {
                                                // An A answer carries 4 bytes and an AAAA answer 16,
                                                // giving an IPv4 or IPv6 address; any other length
                                                // throws and leaves addr null, so only the service
                                                // type is recorded below.
                                                addr = InetAddress.getByAddress(rdata);
                                            } catch (UnknownHostException e) {
                                                Log.e("Ping & Net", "queryAnswered: unknown host, now what?");
                                            }
                                            // Strips the browse domain and then a trailing dot:
                                            // "printer.local." with domain "local." becomes
                                            // "printer." and then "printer".
                                            if (fullName.endsWith(domain)) {
                                                fullName = fullName.substring(0, fullName.lastIndexOf(domain));
                                            }
                                            if (fullName.endsWith(".")) {
                                                fullName = fullName.substring(0, fullName.lastIndexOf("."));
                                            }

                                            // putIfAbsent before get lets concurrent callbacks
                                            // share one set per name; regType is the one from the
                                            // enclosing browse result, so "_http._tcp." gives the
                                            // indexes 1 and 5 and adds "http".
                                            dnssdTask.serviceTypes.putIfAbsent(fullName, new HashSet<>());
                                            dnssdTask.serviceTypes.get(fullName).add(regType.substring(regType.indexOf("_") + 1, regType.lastIndexOf("_") - 1));

                                            if (addr != null) {
                                                String address = addr.getHostAddress();
                                                // The name is stored per address and each address
                                                // per name, so onProgressUpdate can list sibling
                                                // addresses, such as an IPv6 address from the AAAA
                                                // answer beside the IPv4 one.
                                                dnssdTask.namesByAddress.put(address, fullName);
                                                dnssdTask.addressesByName.putIfAbsent(fullName, new HashSet<>());
                                                dnssdTask.addressesByName.get(fullName).add(address);
                                                {
                                                    // add findings to machine-info if available
                                                    MachineInfo info = scanTask.machines.get(address);
                                                    // Only hosts the scan has already put into machines
                                                    // are touched; an answer for an address not yet
                                                    // scanned stays in the maps and is merged later by
                                                    // updateMachineInfo through namesByAddress.
                                                    if (info != null) {
                                                        if (info.ipv6Address == null) {
                                                            info.ipv6Address = fullName;
                                                        }
                                                        // updateMachineInfo replaces ipv6Address again with
                                                        // the name plus its sorted service types and posts
                                                        // its own redraw.
                                                        SubnetTask.updateMachineInfo(scanTask, info);
                                                    }
                                                }
                                                // A zero-length message makes onProgressUpdate
                                                // redraw the whole machine list.
                                                SubnetTask.publishUpdate(scanTask, new String[]{""});
                                            }
                                        }

                                        @Override
                                        public void operationFailed(DNSSDService service, int errorCode) {
                                            Log.e("Ping & Net", "operationFailed with error " + errorCode);
                                        }
                                    };
                                    // A (1) and AAAA (28) records of the host
                                    dnssdTask.dnssdServices.add(dnssdTask.dnssd.queryRecord(flags, ifIndex, hostName, 1, 1, listener));
                                    dnssdTask.dnssdServices.add(dnssdTask.dnssd.queryRecord(flags, ifIndex, hostName, 28, 1, listener));
                                } catch (DNSSDException | RuntimeException e) {
                                    // Resolve failures and runtime errors are only logged; the
                                    // other queries already started keep running.
                                    Log.e("Ping & Net", "failed to browse: "+e.getMessage());
                                }
                            }

                            @Override
                            public void operationFailed(DNSSDService service, int errorCode) {
                                Log.e("Ping & Net", "operationFailed with error " + errorCode);
                            }
                        }));
                    } catch (DNSSDException | RuntimeException e) {
                        Log.e("Ping & Net", "failed to browse: "+e.getMessage());
                    }
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    Log.e("Ping & Net", "operationFailed: "+errorCode);
                }
            }));
        } catch (DNSSDException | RuntimeException e) {
            Log.e("Ping & Net", "failed to browse: "+e.getMessage());
        }
    }

    /**
     * A vanished service type is ignored; names and types collected for it stay in the maps.
     */
    @Override
    public void serviceLost(DNSSDService browser, int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
    }
}
