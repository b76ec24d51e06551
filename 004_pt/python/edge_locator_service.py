#!/usr/bin/env python3
"""Edge locator service started by EdgeLocatorService.

Loads a SUMO network with sumolib and answers

    GET /nearest-edge?lon=<deg>&lat=<deg>[&radius=<m>]

with 200 and {"edgeId": "...", "distance": <m>} for the closest normal (non-internal) edge,
404 when no edge lies within the radius, and 500 with a message on bad input. Distances are
measured, as EdgeFinder does, to the lane shapes of each edge and to its own shape when the
network file gives one. Run it on loopback only: --address 127.0.0.1 or localhost.
"""
import argparse
import json
import os
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

sys.path.append(os.path.join(os.environ.get("SUMO_HOME", "/usr/share/sumo"), "tools"))
import sumolib  # noqa: E402
from sumolib.geomhelper import distancePointToPolygon  # noqa: E402


def explicit_edge_shapes(net_path):
    """Shapes written on <edge shape="..."> itself (sumolib fills in missing ones)."""
    shapes = {}
    for _, elem in ET.iterparse(net_path):
        if elem.tag == "edge":
            shape = elem.get("shape")
            if shape and elem.get("function") is None:
                shapes[elem.get("id")] = sumolib.net.convertShape(shape)
            elem.clear()
    return shapes


def load_polylines(net_path):
    net = sumolib.net.readNet(net_path)
    explicit = explicit_edge_shapes(net_path)
    polylines = {}
    for edge in net.getEdges(withInternal=False):
        shapes = [lane.getShape() for lane in edge.getLanes()]
        if edge.getID() in explicit:
            shapes.append(explicit[edge.getID()])
        polylines[edge.getID()] = shapes
    return net, polylines


def nearest_edge(net, polylines, lon, lat, radius):
    x, y = net.convertLonLat2XY(lon, lat)
    best_id, best_dist = None, float("inf")
    for edge_id, shapes in polylines.items():
        for shape in shapes:
            d = distancePointToPolygon((x, y), [(p[0], p[1]) for p in shape])
            if 0 <= d < best_dist:
                best_id, best_dist = edge_id, d
    if best_id is None or best_dist > radius:
        return None
    return {"edgeId": best_id, "distance": best_dist}


def make_handler(net, polylines):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            if url.path != "/nearest-edge":
                self.reply(404, {"error": "unknown path " + url.path})
                return
            try:
                query = parse_qs(url.query)
                lon = float(query["lon"][0])
                lat = float(query["lat"][0])
                radius = float(query["radius"][0]) if "radius" in query else float("inf")
                result = nearest_edge(net, polylines, lon, lat, radius)
            except Exception as e:  # bad or missing parameters, projection errors
                self.reply(500, {"error": str(e)})
                return
            if result is None:
                self.reply(404, {"error": "no edge within radius"})
            else:
                self.reply(200, result)

        def reply(self, code, body):
            data = json.dumps(body).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, fmt, *args):
            sys.stderr.write("edge_locator_service: " + (fmt % args) + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Nearest SUMO edge for a lon/lat point")
    parser.add_argument("--net", required=True, help="SUMO .net.xml file")
    parser.add_argument("--address", default="localhost")
    parser.add_argument("--port", type=int, default=9876)
    args = parser.parse_args()

    net, polylines = load_polylines(args.net)
    server = HTTPServer((args.address, args.port), make_handler(net, polylines))
    print("edge_locator_service: %d edges, listening on %s:%d" % (len(polylines), args.address, args.port),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
